package unnamed;

/** What an alert screen shows; passed through to AlertView. */
public class AlertInfo
{
}
