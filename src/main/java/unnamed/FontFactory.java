/*
 * Collects static platform helpers and, per instance, a player for one sound. getImage caches
 * images by name until clearAll, which also drops the language so the next getLanguage reads the
 * record store again. The player holds at most one realized and prefetched Player, and loadSound
 * always releases the previous one first. playSound reloads only when the name differs, sets the
 * volume only when it changed, and then plays from the start. The player methods are synchronized
 * on the instance, so loading, playing, stopping and releasing never interleave.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Platform helpers. Static parts: fonts, images from the jar root ("/name.png"), media
 * capability checks, the saved language, the gateway list and the panel and bar
 * backgrounds. An instance is the sound player: it keeps one sound from the jar root
 * ("/name.wav") loaded and plays it at a volume from 0 to 100.
 */
public class FontFactory {

    /** Size of the text fonts (Font.SIZE_MEDIUM). */
    public static final short TEXT_FONT_SIZE = (short) Font.SIZE_MEDIUM;

    /** Extra presence style; 0 adds nothing. */
    public static final short style = 0;

    /** Room taken by an animation frame in front of a title, including the gap after it. */
    public static final int spacing = 20;

    /** The language list last received from the server. */
    public static Vector languageList;

    /** File extension and content type of the sounds (loadSound). */
    private static final String SOUND_EXTENSION = ".wav";
    /**
     * Every sound is treated as WAV. A resource in another format fails in createPlayer and leaves
     * no sound loaded.
     */
    private static final String SOUND_TYPE = "audio/x-wav";

    /** The sound asked for last (loadSound), whether or not it could be loaded. */
    private String requestedSound;

    /** Images already loaded by getImage, by name. */
    private static Hashtable images = new Hashtable();

    /** The saved language, read once; null until read. */
    private static String language;

    /** Gateway jids from the server, e.g. "msn.example.com"; null until received. */
    private static Vector jids;

    /**
     * The one open Player, or null; loadedSound names the sound it holds.
     */
    private Player player;
    private String loadedSound;
    /**
     * -1 means no volume has been applied to the current player, so the next playSound always sets
     * its level.
     */
    private int volume = -1;

    // ---- fonts ----

    /**
     * The size id used for text (see {@link #TEXT_FONT_SIZE}).
     */
    public static int getFontSize() {
        return TEXT_FONT_SIZE;
    }

    /**
     * The plain proportional font of the given size id.
     */
    public static Font getFont(int size) {
        // Only the size varies; face and style are fixed, so all text shares one look.
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
    }

    /**
     * The bold title font of the given size id.
     */
    public static Font getBoldFont(int size) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    }

    /**
     * Distance from the top of a line of this font to its baseline; panel titles are drawn
     * on it.
     */
    public static int getBaseline(Font font) {
        return font.getBaselinePosition();
    }

    /**
     * Padding above a line of this font that centres it in a row 1.5 lines high.
     */
    public static int getLineSpacing(Font font) {
        // A quarter of the height above the text, and the same below, gives 1.5 lines. For a font
        // 16 pixels high the padding is 4, making a row of 24.
        return font.getHeight() / 4;
    }

    // ---- images ----

    /**
     * Loads "/name.png" from the jar; throws when it is missing or broken.
     */
    public static Image load(String name) throws IOException {
        // The name is given without slash or extension, so "smile" loads "/smile.png".
        return Image.createImage("/" + name + ".png");
    }

    /**
     * Loads "/name.png" from the jar, or returns null when it cannot be loaded.
     */
    public static Image loadImage(String name) {
        try {
            // Any exception from the load, whether a missing file or a broken image, becomes null.
            return load(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like {@link #loadImage(String)}, but keeps the image for later calls.
     */
    public static Image getImage(String name) {
        // A failed load is not cached, so each later call tries the jar again.
        Image img = (Image) images.get(name);
        if (img == null) {
            img = loadImage(name);
            if (img != null) {
                images.put(name, img);
            }
        }
        return img;
    }

    /**
     * Forgets the kept images and the saved language, e.g. after a new language arrived.
     */
    public static void clearAll() {
        images.clear();
        // Both caches are static, so clearing them affects every caller.
        language = null;
    }

    // ---- media capabilities ----

    /**
     * True when the platform plays any audio content type.
     */
    public static boolean isAudioSupported() {
        // Returns true on the first content type that starts with audio/; an empty list gives
        // false.
        String[] types = supportedTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i].startsWith("audio/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the platform can record audio.
     */
    public static boolean isRecordingSupported() {
        // The system property is checked first. Otherwise the capture protocol among the supported
        // protocols decides, and any exception counts as no recording.
        if ("true".equals(System.getProperty("supports.audio.capture"))) {
            return true;
        }
        try {
            String[] protocols = Manager.getSupportedProtocols(null);
            for (int i = 0; protocols != null && i < protocols.length; i++) {
                if ("capture".equals(protocols[i])) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * True when the platform plays the given content type, e.g. "audio/amr".
     */
    public static boolean supportsContentType(String type) {
        String[] types = supportedTypes();
        for (int i = 0; i < types.length; i++) {
            // Exact, case-sensitive match against the whole type string.
            if (types[i].equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static String[] supportedTypes() {
        try {
            // Passing null asks for the types of all protocols. A null result or an exception
            // becomes an empty array, so callers can loop without checks.
            String[] types = Manager.getSupportedContentTypes(null);
            if (types != null) {
                return types;
            }
        } catch (Exception e) {
        }
        return new String[0];
    }

    // ---- saved language and gateways ----

    /**
     * The saved language file, or null when there is none.
     */
    public static byte[] readSavedData() {
        return Contact.loadLanguageFile();
    }

    /**
     * The saved language; read from the record store on first use.
     */
    public static String getLanguage() {
        if (language == null) {
            // A null from loadLanguage leaves language null, so the next call reads the record
            // store again.
            language = Contact.loadLanguage();
        }
        return language;
    }

    /**
     * Keeps the gateway jids from the server; null clears them.
     */
    public static void setJids(Vector list) {
        jids = list;
    }

    /**
     * First labels of the gateway jids ("msn" for "msn.example.com"); empty when none are
     * known.
     */
    public static Vector getGatewayIds() {
        Vector ids = new Vector();
        if (jids != null) {
            for (int i = 0; i < jids.size(); i++) {
                String jid = (String) jids.elementAt(i);
                // The jid is cut at its first dot: "msn.example.com" gives "msn", and a jid
                // without a dot is kept whole.
                int dot = jid.indexOf('.');
                ids.addElement(dot < 0 ? jid : jid.substring(0, dot));
            }
        }
        return ids;
    }

    // ---- drawing ----

    /**
     * Header background of a panel.
     */
    public static void drawPanelBackground(Graphics g, int x, int y, int width, int height) {
        fillGradient(g, x, y, width, height, 0x666666, 0x333333);
    }

    /**
     * Header background of a selected panel.
     */
    public static void drawPanelBackgroundSelected(Graphics g, int x, int y, int width, int height) {
        fillGradient(g, x, y, width, height, 0xFF9900, 0xFF6600);
    }

    /**
     * Background of the soft-key bar.
     */
    public static void drawBar(Graphics g, int x, int y, int width, int height) {
        fillGradient(g, x, y, width, height, 0xFF9900, 0xCD3500);
    }

    /** Fills the rectangle with a vertical gradient from top to bottom colour. */
    private static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom) {
        // Draws one horizontal line per pixel row, with each colour channel blended separately.
        for (int i = 0; i < height; i++) {
            int r = mix((top >> 16) & 0xFF, (bottom >> 16) & 0xFF, i, height);
            int gr = mix((top >> 8) & 0xFF, (bottom >> 8) & 0xFF, i, height);
            int b = mix(top & 0xFF, bottom & 0xFF, i, height);
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    private static int mix(int from, int to, int step, int steps) {
        // Linear blend from from to to over the rows, where the first row gets from and the last
        // gets to. With height 3, top 0x66 and bottom 0x33, the rows get 102, 77 and 51 (0x66,
        // 0x4D, 0x33), because -51 / 2 truncates to -25. A height of 1 or less uses from and
        // avoids dividing by zero.
        return steps <= 1 ? from : from + (to - from) * step / (steps - 1);
    }

    // ---- sound player ----

    /**
     * Some platform properties by name; properties the platform does not have are left out.
     */
    public Hashtable getProperties() {
        String[] keys = {
            "microedition.platform", "microedition.locale", "microedition.configuration",
            "microedition.profiles", "microedition.encoding", "supports.audio.capture",
            "audio.encodings"
        };
        Hashtable props = new Hashtable();
        for (int i = 0; i < keys.length; i++) {
            // Only keys that have a value are put, since a Hashtable refuses null values.
            String value = System.getProperty(keys[i]);
            if (value != null) {
                props.put(keys[i], value);
            }
        }
        return props;
    }

    /**
     * Loads "/name.wav" from the jar as the current sound, replacing the one before. On
     * failure no sound is loaded.
     */
    public synchronized void loadSound(String name) {
        // Recorded before anything can fail, so getRequestedSound still names the sound when
        // loading it does not succeed.
        requestedSound = name;
        // The previous player is closed first, so a failed load leaves no sound rather than the
        // old one.
        release();
        InputStream in = getClass().getResourceAsStream("/" + name + SOUND_EXTENSION);
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, SOUND_TYPE);
            // realize and prefetch acquire the resources now, so the later start has less to do. A
            // failure at any point releases the partly built player.
            player.realize();
            player.prefetch();
            loadedSound = name;
            // The volume is reset so that the new player gets its level on the next playSound.
            volume = -1;
        } catch (Exception e) {
            release();
        }
    }

    /**
     * Name of the sound asked for last (loaded or, where the device has no audio line, not),
     * or null.
     */
    public String getRequestedSound() {
        return requestedSound;
    }

    /**
     * Name of the loaded sound, or null.
     */
    public String getLoadedSound() {
        return loadedSound;
    }

    /**
     * Sets the volume of the loaded sound, 0 to 100.
     */
    public synchronized void setVolume(int level) {
        // The level is remembered even without a player. Any later loadSound resets it to -1, so
        // it does not carry over to another sound.
        volume = level;
        if (player == null) {
            return;
        }
        try {
            // A player without a VolumeControl keeps its own level, and errors here are ignored.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the loaded sound from its start.
     */
    public synchronized void play() {
        if (player == null) {
            return;
        }
        try {
            // A sound that is playing is stopped first, so a repeated call restarts it from the
            // beginning.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the named sound when another one is loaded, then plays it at the volume.
     */
    public synchronized void playSound(String name, int level) {
        // loadedSound is null after a failed load, so a sound that cannot be loaded is tried again
        // on every call.
        if (player == null || !name.equals(loadedSound)) {
            loadSound(name);
        }
        // After a fresh load the volume is -1, so any level from 0 to 100 differs and is applied.
        if (level != volume) {
            setVolume(level);
        }
        play();
    }

    /**
     * True while the loaded sound is playing.
     */
    public synchronized boolean isActive() {
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Stops the sound if it is playing.
     */
    public synchronized void deactivate() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the sound and winds it back to its start.
     */
    public synchronized void reset() {
        deactivate();
        if (player != null) {
            try {
                // Errors of the rewind are ignored, which leaves the sound stopped where it was.
                player.setMediaTime(0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closes the player; no sound is loaded afterwards.
     */
    public synchronized void release() {
        if (player != null) {
            // All three fields are reset as well, so the next playSound reloads the sound and
            // applies the volume again.
            player.close();
        }
        player = null;
        loadedSound = null;
        volume = -1;
    }
}
