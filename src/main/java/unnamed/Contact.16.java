package unnamed;
import com.nimbuzz.Nimbuzz;

/**
 * Besides its listener roles, this class holds static builders for the IQ stanzas the client
 * sends. Each call returns a new IqStanza and sends nothing itself. Many ids are fixed strings, so
 * two requests of the same kind in flight cannot be told apart by id.
 */
public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable
{

    private static final char[] HEX_DIGITS;
    private static final char[] CHAR_TABLE;
    public static final int[] LIGHT_PALETTE;
    private ChatSessionController chatController;
    private static Contact instance;
    private static String pendingText;
    private static Contact current;
    private static String pendingValue;
    private static boolean started;
    public int state;

    /**
     * Asks the invite service for a list of languages. requestType selects which list, through the
     * id.
     */
    public static IqStanza buildInviteLanguageRequest(int requestType)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", "invite." + currentStatus());
        // The id tells the two kinds of language list requests apart
        if (requestType != 14)
        {
            if (requestType == 12)
            {
                iq.setAttribute("id", "NILang");
            }
        }
        else
        {
            iq.setAttribute("id", "NILangPL");
        }
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
        iq.addChild(query);
        return iq;
    }

    /**
     * Answers a jabber:iq:version query. id and to must come from that query so the asker can
     * match the result.
     */
    public static IqStanza buildVersionResult(String to, String id)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", id);
        iq.setAttribute("type", "result");
        iq.setAttribute("to", to);
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:version");
        XmlElement name = new XmlElement("name", query, null);
        name.setText("Nimbuzz MIDP");
        XmlElement version = new XmlElement("version", query, null);
        // The version text is version, a space, brand, an underscore, then model: "2.1.7" with
        // brand "B" and model "M" gives "2.1.7 B_M".
        version.setText(Nimbuzz.getVersion() + " " + Nimbuzz.getBrand() + "_" + Nimbuzz.getModel());
        query.addChild(name);
        query.addChild(version);
        iq.addChild(query);
        return iq;
    }

    /**
     * Resource binding carries no "to", so it goes to the server the stream is open with. The
     * requested resource goes in as element text.
     */
    public static IqStanza buildBindRequest(String resource)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Nbind");
        iq.setAttribute("type", "set");
        XmlElement res = new XmlElement("resource", null, null);
        res.setText(resource);
        XmlElement bind = new XmlElement("bind", null, null);
        bind.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
        bind.addChild(res);
        iq.addChild(bind);
        return iq;
    }

    public static IqStanza buildRosterGet()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NRst");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(query);
        return iq;
    }

    public static IqStanza buildRegisterGet()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NGetReg");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        return iq;
    }

    /**
     * Session establishment request, addressed to the domain returned by currentStatus().
     */
    public static IqStanza buildSessionRequest()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", currentStatus());
        iq.setAttribute("id", "Nsession");
        iq.setAttribute("type", "set");
        XmlElement session = new XmlElement("session", null, null);
        session.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-session");
        iq.addChild(session);
        return iq;
    }

    public static IqStanza buildServiceDiscoveryItems()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", currentStatus());
        iq.setAttribute("id", "NSrvD");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        iq.addChild(query);
        return iq;
    }

    private static int errorCount = 0;

    private static IqStanza buildRosterHashQuery(String id)
    {
        IqStanza iq = new IqStanza();
        // The suffix counts from 1 to 999999 and then starts over at 1. A counter of 0 gives "-1",
        // 999998 gives "-999999", and 999999 gives "-1" again. The counter is shared by every
        // call, so each query gets the next number.
        iq.setAttribute("id", id + "-" + ((errorCount++ % 999999) + 1));
        iq.setAttribute("type", "get");
        iq.setAttribute("to", currentStatus());
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://nimbuzz.com/protocols/rosterhash");
        iq.addChild(query);
        return iq;
    }

    /**
     * This method, buildUnregisterRequest and buildRegisterRequest2 all use the id "NTReg". A
     * reply therefore shows only that it belongs to one of the three.
     */
    public static IqStanza buildRegistrationQuery(String domain)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", domain);
        iq.setAttribute("id", "NTReg");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        return iq;
    }

    public static IqStanza buildUnregisterRequest(String domain)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", domain);
        iq.setAttribute("id", "NTReg");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        XmlElement remove = new XmlElement("remove", null, null);
        query.addChild(remove);
        iq.addChild(query);
        return iq;
    }

    public static IqStanza buildRegisterRequest2(String domain, String username, String password)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", domain);
        iq.setAttribute("id", "NTReg");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        XmlElement usernameVal = new XmlElement("username", null, null);
        usernameVal.setText(RosterPanel.escapeXml(username));
        query.addChild(usernameVal);
        XmlElement passwordVal = new XmlElement("password", null, null);
        passwordVal.setText(RosterPanel.escapeXml(password));
        query.addChild(passwordVal);
        iq.addChild(query);
        return iq;
    }

    public static IqStanza buildRegisterEmailRequest(String username, String email)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "NUEmail");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        XmlElement mobile = new XmlElement("username", null, null);
        mobile.setText(RosterPanel.escapeXml(username));
        query.addChild(mobile);
        XmlElement usernameVal = new XmlElement("email", null, null);
        usernameVal.setText(RosterPanel.escapeXml(email));
        query.addChild(usernameVal);
        return iq;
    }

    /**
     * Error reply of type cancel, sent to the saf subdomain. It reuses the id of the request it
     * answers.
     */
    private static IqStanza buildNotAllowedError(String from, String id)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "error");
        iq.setAttribute("to", "saf." + currentStatus());
        iq.setAttribute("from", from);
        iq.setAttribute("id", id);
        XmlElement error = new XmlElement("error", null, null);
        error.setAttribute("type", "cancel");
        iq.addChild(error);
        XmlElement notAllowed = new XmlElement("not-allowed", null, null);
        notAllowed.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
        iq.addChild(notAllowed);
        return iq;
    }

    public static IqStanza buildAccountSettingsGet()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NPXSGet");
        iq.setAttribute("type", "get");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:private");
        iq.addChild(query);
        XmlElement nimbuzz = new XmlElement("nimbuzz", null, null);
        nimbuzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/accountsettings");
        query.addChild(nimbuzz);
        return iq;
    }

    public static IqStanza buildAccountSettingsSet(String key, String value)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NPXSSet");
        iq.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:private");
        iq.addChild(query);
        XmlElement nimbuzz = new XmlElement("nimbuzz", null, null);
        nimbuzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/accountsettings");
        query.addChild(nimbuzz);
        // key becomes the element name exactly as given, so it must already be a valid XML name.
        // Only value passes through escapeXml.
        XmlElement profileValue = new XmlElement(key, null, null);
        profileValue.setText(RosterPanel.escapeXml(value));
        nimbuzz.addChild(profileValue);
        return iq;
    }

    private static boolean alertsEnabled = false;

    public static IqStanza buildGeolocRequest(String from, String to)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NRLoc");
        iq.setAttribute("to", to);
        iq.setAttribute("from", from);
        XmlElement geoloc = new XmlElement("geoloc", null, null);
        geoloc.setAttribute("xmlns", "http://jabber.org/protocol/geoloc");
        iq.addChild(geoloc);
        return iq;
    }

    /**
     * Accepts a stream initiation offer by choosing IBB as the stream method. id and to must come
     * from the offer being accepted.
     */
    public static IqStanza buildStreamInitAccept(String id, String to)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "result");
        iq.setAttribute("to", to);
        iq.setAttribute("id", id);
        XmlElement si = new XmlElement("si", null, null);
        si.setAttribute("xmlns", "http://jabber.org/protocol/si");
        iq.addChild(si);
        XmlElement feature = new XmlElement("feature", null, null);
        feature.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
        si.addChild(feature);
        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "submit");
        feature.addChild(x);
        XmlElement field = new XmlElement("field", null, null);
        field.setAttribute("var", "stream-method");
        x.addChild(field);
        XmlElement value = new XmlElement("value", null, null);
        value.setText("http://jabber.org/protocol/ibb");
        field.addChild(value);
        return iq;
    }

    /**
     * Answers a disco#info query, echoing its id. It advertises disco#info and IBB support and
     * embeds a data form. The form's hidden FORM_TYPE field comes first, followed by the label
     * fields.
     */
    public static IqStanza buildDiscoInfoResult(String jid, String id, String version)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", id);
        iq.setAttribute("type", "result");
        iq.setAttribute("to", jid);
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
        XmlElement identity = new XmlElement("identity", null, null);
        identity.setAttribute("category", "client");
        identity.setAttribute("type", "phone");
        query.addChild(identity);
        XmlElement feature1 = new XmlElement("feature", null, null);
        feature1.setAttribute("var", "http://jabber.org/protocol/disco#info");
        query.addChild(feature1);
        XmlElement feature2 = new XmlElement("feature", null, null);
        feature2.setAttribute("var", "http://jabber.org/protocol/ibb");
        query.addChild(feature2);
        iq.addChild(query);
        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("type", "result");
        x.setAttribute("xmlns", "jabber:x:data");
        query.addChild(x);
        XmlElement field = new XmlElement("field", null, null);
        field.setAttribute("var", "FORM_TYPE");
        field.setAttribute("type", "hidden");
        x.addChild(field);
        XmlElement value = new XmlElement("value", null, null);
        value.setText("http://www.nimbuzz.com/en/protocol/clientversion");
        field.addChild(value);
        String lang = FontFactory.getLanguage();
        // Needs a version with at least three dot-separated parts: "2.1.7" gives major 2, minor 1,
        // build 7. If the split yields fewer than three tokens, the indexing below throws
        // ArrayIndexOutOfBoundsException. Parts past the third are ignored.
        String[] token = RosterPanel.splitString(version, '.');
        addLabelField(x, "label", "branch", "J2ME");
        addLabelField(x, "label", "brand", Nimbuzz.getBrand());
        addLabelField(x, "label", "model", Nimbuzz.getModel());
        addLabelField(x, "label", "major", token[0]);
        addLabelField(x, "label", "minor", token[1]);
        addLabelField(x, "label", "build", token[2]);
        addLabelField(x, "label", "language", lang);
        return iq;
    }

    public static IqStanza buildVersionManagementRequest(String version, String branch, String brand, String model)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", "update." + currentStatus());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NVM");
        XmlElement vm = new XmlElement("vm");
        vm.setAttribute("xmlns", "http://nimbuzz.com/protocol/versionmanagement");
        vm.setAttribute("type", "short");
        XmlElement e = new XmlElement("variant");
        XmlElement variantBranch = new XmlElement("branch");
        variantBranch.setText("J2ME");
        e.addChild(variantBranch);
        XmlElement variantBrand = new XmlElement("brand");
        variantBrand.setText(brand);
        e.addChild(variantBrand);
        XmlElement variantModel = new XmlElement("model");
        variantModel.setText(model);
        e.addChild(variantModel);
        vm.addChild(e);
        e = new XmlElement("version", null, null);
        // Same three-part rule as the client version form: "2.1.7" fills major, minor and build,
        // and fewer parts throw ArrayIndexOutOfBoundsException.
        String[] vToken = RosterPanel.splitString(version, '.');
        XmlElement versionMajor = new XmlElement("major");
        versionMajor.setText(vToken[0]);
        e.addChild(versionMajor);
        XmlElement versionMinor = new XmlElement("minor");
        versionMinor.setText(vToken[1]);
        e.addChild(versionMinor);
        XmlElement versionBuild = new XmlElement("build");
        versionBuild.setText(vToken[2]);
        e.addChild(versionBuild);
        vm.addChild(e);
        iq.addChild(vm);
        return iq;
    }

    public static IqStanza buildNccRequest(String gwid, int lastSet, int lastCont, int screenWidth, int screenHeight)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        // Addressed to "ncc." plus gwid rather than currentStatus(), so the caller chooses the
        // domain.
        iq.setAttribute("to", "ncc." + gwid);
        iq.setAttribute("id", "NCCnt");
        XmlElement ncc = new XmlElement("ncc", null, null);
        ncc.setAttribute("xmlns", "http://nimbuzz.com/protocol/ncc");
        String lang = FontFactory.getLanguage();
        XmlElement req = new XmlElement("request", null, null);
        // The ints become decimal strings, so a lastCont of 0 gives "0".
        req.setAttribute("lastcont", "" + lastCont);
        req.setAttribute("lastset", "" + lastSet);
        req.setAttribute("sheight", "" + screenHeight);
        req.setAttribute("swidth", "" + screenWidth);
        req.setAttribute("language", lang);
        req.setAttribute("branch", "MIDP");
        req.setAttribute("brand", Nimbuzz.getBrand());
        req.setAttribute("model", Nimbuzz.getModel());
        ncc.addChild(req);
        iq.addChild(ncc);
        return iq;
    }

    public static IqStanza buildIbbDataPacket(String to, String jid, String data, int seq, String ibbSid)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("from", jid);
        // The sid appears both in the id and in the data element. It must match the sid given when
        // the stream was opened, and seq orders the blocks within that stream.
        iq.setAttribute("id", "NFTPcktDat_" + ibbSid);
        iq.setAttribute("type", "set");
        // The target is a subdomain of currentStatus(): to "x" with currentStatus() "y" gives
        // "x.y". Open, data and close for one stream must use the same to.
        iq.setAttribute("to", to + "." + currentStatus());
        XmlElement data0 = new XmlElement("data", null, null);
        data0.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        data0.setAttribute("sid", "" + ibbSid);
        data0.setAttribute("seq", "" + seq);
        data0.setText(data);
        iq.addChild(data0);
        return iq;
    }

    public static IqStanza buildIbbOpen(String to, String jid, String ibbSid)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", to + "." + currentStatus());
        iq.setAttribute("from", jid);
        iq.setAttribute("id", "NFTInitIBB_" + ibbSid);
        XmlElement open = new XmlElement("open", null, null);
        open.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        // Block size in bytes offered for this in-band stream. The data packets sent under this
        // sid are held to it.
        open.setAttribute("block-size", "4096");
        open.setAttribute("sid", ibbSid);
        iq.addChild(open);
        return iq;
    }

    public static IqStanza buildIbbClose(String to, String jid, String ibbSid)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", to + "." + currentStatus());
        iq.setAttribute("from", jid);
        iq.setAttribute("id", "NFTCloseIBB_" + ibbSid);
        XmlElement close = new XmlElement("close", null, null);
        close.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        close.setAttribute("sid", ibbSid);
        iq.addChild(close);
        return iq;
    }

    /**
     * Shares the id "NIPLoc" with buildIpLocationCorrection, and both go to the iplocation
     * subdomain.
     */
    public static IqStanza buildCountryListRequest(String continent)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", "iplocation." + currentStatus());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NIPLoc");
        XmlElement countrylist = new XmlElement("countrylist", null, null);
        countrylist.setAttribute("xmlns", "http://nimbuzz.com/protocol/countrylist");
        countrylist.setAttribute("continent", continent);
        iq.addChild(countrylist);
        return iq;
    }

    /**
     * number is escaped into the element text, while countryCode goes in as the cc attribute.
     */
    public static IqStanza buildIpLocationCorrection(String countryCode, String number)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", "iplocation." + currentStatus());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NIPLoc");
        XmlElement geoloc = new XmlElement("correct", null, null);
        geoloc.setAttribute("xmlns", "http://nimbuzz.com/protocol/correct");
        iq.addChild(geoloc);
        XmlElement n = new XmlElement("n", null, null);
        n.setAttribute("cc", countryCode);
        n.setText(RosterPanel.escapeXml(number));
        geoloc.addChild(n);
        return iq;
    }

    /**
     * Each of the file store requests below sends the file name escaped into the name attribute.
     * Each uses its own id.
     */
    public static IqStanza buildFileDeleteRequest(String fileName)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "NFTDelF");
        iq.setAttribute("to", "saf." + currentStatus());
        XmlElement del = new XmlElement("delete", null, null);
        del.setAttribute("xmlns", "nimbuzz:filestore");
        del.setAttribute("name", RosterPanel.escapeXml(fileName));
        iq.addChild(del);
        return iq;
    }

    public static IqStanza buildFileGetRequest(String fileName)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NFTGFL");
        iq.setAttribute("to", "saf." + currentStatus());
        XmlElement get = new XmlElement("get", null, null);
        get.setAttribute("xmlns", "nimbuzz:filestore");
        get.setAttribute("name", RosterPanel.escapeXml(fileName));
        iq.addChild(get);
        return iq;
    }

    /**
     * Uses a "getfile" element rather than the "get" element of buildFileGetRequest, and the id
     * "NFTGIBBF".
     */
    public static IqStanza buildFileGetIbbRequest(String fileName)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", "saf." + currentStatus());
        iq.setAttribute("id", "NFTGIBBF");
        XmlElement get = new XmlElement("getfile");
        get.setAttribute("xmlns", "nimbuzz:filestore");
        get.setAttribute("name", RosterPanel.escapeXml(fileName));
        iq.addChild(get);
        return iq;
    }

    public static IqStanza buildFileListQuery(String iqType)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NFTStrFL");
        iq.setAttribute("to", "saf." + currentStatus());
        XmlElement list = new XmlElement("list", null, null);
        list.setAttribute("xmlns", "nimbuzz:filestore");
        iq.addChild(list);
        XmlElement elem = new XmlElement("type", null, null);
        elem.setAttribute("name", iqType);
        // The type element is always built, but for "all" it is never attached, so the list
        // carries no type child. A null iqType is not equal to "all", so in that case the element
        // is still attached.
        if (!"all".equals(iqType))
        {
            list.addChild(elem);
        }
        return iq;
    }

    /**
     * Asks for a 48 by 48 avatar of jid, sending previous as the md5 attribute. jidToUse is the
     * from address.
     */
    public static IqStanza buildAvatarCheckUpdate(String jid, String previous, String jidToUse, int avatarSize)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("to", "avatar." + currentStatus());
        iq.setAttribute("id", "NAvatChckU");
        XmlElement avatar = new XmlElement("avatar");
        avatar.setAttribute("jid", jid);
        avatar.setAttribute("md5", previous);
        avatar.setAttribute("height", "48");
        avatar.setAttribute("width", "48");
        avatar.setAttribute("xmlns", "nimbuzz:avatar");
        iq.addChild(avatar);
        return iq;
    }

    /**
     * Fetches a 48 by 48 avatar of jid, with jidToUse as the from address.
     */
    public static IqStanza buildAvatarRequest(String jidToUse, String jid, int avatarSize)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("to", "avatar." + currentStatus());
        iq.setAttribute("id", "NAvatReq");
        XmlElement avatar = new XmlElement("avatar", null, null);
        avatar.setAttribute("xmlns", "nimbuzz:avatar");
        avatar.setAttribute("jid", jid);
        avatar.setAttribute("height", "48");
        avatar.setAttribute("width", "48");
        iq.addChild(avatar);
        return iq;
    }

    public static IqStanza buildAvatarRemoveRequest(String jidToUse)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("to", "avatar." + currentStatus());
        iq.setAttribute("id", "NAvatR");
        XmlElement avatar = new XmlElement("avatar", null, null);
        avatar.setAttribute("xmlns", "nimbuzz:avatar");
        iq.addChild(avatar);
        return iq;
    }

    public static IqStanza buildAvatarDiscoveryRequest(String jidToUse)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("id", "NAvatDisc");
        iq.setAttribute("to", "avatar." + currentStatus());
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
        iq.addChild(query);
        return iq;
    }

    public static IqStanza buildClientConfRequest(String jidToUse)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NClntConf");
        iq.setAttribute("to", "clientconf." + currentStatus());
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("type", "get");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "nimbuzz:clientconf");
        iq.addChild(query);
        return iq;
    }

    public static IqStanza buildUnreadBuzzRequest()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NUBUZZ");
        iq.setAttribute("to", "buzz." + currentStatus());
        iq.setAttribute("type", "get");
        XmlElement unreadElem = new XmlElement("buzz", null, null);
        unreadElem.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-unread-retrieval");
        iq.addChild(unreadElem);
        return iq;
    }

    /**
     * Marks one buzz, named by buzzId, as read.
     */
    public static IqStanza buildBuzzReadStatus(String buzzId)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NBUZZR");
        iq.setAttribute("to", "buzz." + currentStatus());
        iq.setAttribute("type", "set");
        XmlElement buzz = new XmlElement("buzz", null, null);
        buzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-status");
        buzz.setAttribute("id", buzzId);
        buzz.setAttribute("status", "read");
        iq.addChild(buzz);
        return iq;
    }

    public static IqStanza buildRpRequest(String recipient, String recipientType, String recipientId)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NRP");
        iq.setAttribute("to", "rp." + currentStatus());
        iq.setAttribute("type", "set");
        XmlElement rp = new XmlElement("rp", null, null);
        rp.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
        XmlElement initiator = new XmlElement("initiator", null, null);
        initiator.setAttribute("type", "nimbuzz");
        initiator.setText(RosterPanel.escapeXml(recipientId));
        rp.addChild(initiator);
        XmlElement recipientId1 = new XmlElement("recipient", null, null);
        // recipientType is lowercased here, so a null type throws NullPointerException.
        // buildBuzzMessage passes its type through unchanged.
        recipientId1.setAttribute("type", recipientType.toLowerCase());
        recipientId1.setText(RosterPanel.escapeXml(recipient));
        rp.addChild(recipientId1);
        iq.addChild(rp);
        return iq;
    }

    public static IqStanza buildBuzzMessage(String recipient, String buzzMsg, String recipientType)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NBUZZ");
        iq.setAttribute("to", "buzz." + currentStatus());
        iq.setAttribute("type", "set");
        XmlElement buzz = new XmlElement("buzz", null, null);
        buzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz");
        buzz.setAttribute("type", recipientType);
        XmlElement recipientId = new XmlElement("recipient", null, null);
        recipientId.setText(RosterPanel.escapeXml(recipient));
        buzz.addChild(recipientId);
        XmlElement message = new XmlElement("message", null, null);
        message.setText(RosterPanel.escapeXml(buzzMsg));
        buzz.addChild(message);
        iq.addChild(buzz);
        return iq;
    }

    public static IqStanza buildPartnerIdSet(String jidToUse, String partnerId)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NPartIDSet");
        iq.setAttribute("to", "userproperties." + currentStatus());
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("type", "set");
        XmlElement userProp = new XmlElement("user-properties", null, null);
        userProp.setAttribute("xmlns", "http://nimbuzz.com/protocol/userproperties");
        iq.addChild(userProp);
        XmlElement partnerIdElm = new XmlElement("partner-id", null, null);
        partnerIdElm.setText(partnerId);
        userProp.addChild(partnerIdElm);
        return iq;
    }
    private static boolean busy = false;
}
