import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The menu shown after the intro. Its gauge sets the music volume in steps of ten and saves it as the
 * first int of the one record in "GEN4", which GameCanvas reads at the next launch. Saving on opening
 * creates GEN4, so every later launch may skip the intro.
 */
public final class MenuScreen extends Form implements ItemStateListener {
    private Gauge volumeGauge;

    public MenuScreen() {
        super("Menu");
        GameCanvas game = (GameCanvas) GameCanvas.getInstance();
        volumeGauge = new Gauge("Volume", true, 10, game.volume / 10);
        append(volumeGauge);
        setItemStateListener(this);
        saveVolume(game.volume);
    }

    /**
     * Level 0 stops the music; any other level changes only a player that is still there.
     */
    public void itemStateChanged(Item item) {
        GameCanvas game = (GameCanvas) GameCanvas.getInstance();
        game.volume = volumeGauge.getValue() * 10;
        if (game.volume == 0) {
            game.stopMusic();
        } else {
            game.setVolume(game.volume);
        }
        saveVolume(game.volume);
    }

    private static void saveVolume(int volume) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(volume);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("GEN4", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
