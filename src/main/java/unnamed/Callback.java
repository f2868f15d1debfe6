/*
 * Which method is called depends on the request kind the web helper was started with. Each request
 * ends in at most one call, made on the thread that ran the request.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Receiver of the answer to an HTTP request started through Contact (requestVersionInfo,
 * requestUpdateCheck, requestPasswordSms, requestSignupImage, requestRegistration); it is
 * registered with Contact.setCallback. Implemented by IntroCanvas.
 */
public interface Callback
{
  /** Raw data, such as a downloaded language file. */
  void onDataReceived(byte[] data);

  /** A list, such as the available languages. */
  void onListLoaded(Vector list);

  /**
   * Request kind 1; the bytes have already been decoded into the image.
   */
  void onImageLoaded(Image image);

  /**
   * Request kinds 2 and 3, decoded as UTF-8.
   */
  void onTextReceived(String text);

  /**
   * The request of this kind failed (no connection, or an answer other than 200) and gives no
   * answer; a request that was ended (Contact.cancelWebRequest) gets no call either.
   */
  void onRequestFailed(int kind);
}
