/*
 * Saves and loads one byte array per store name through MIDP record stores: write creates the
 * store when needed, read gives the data back or null, and each call opens and closes its own
 * store.
 */
package game;

import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's save store: one record store per name, its one record (id 1) holds the data.
 */
public final class RecordStore {

    public static byte[] read(String name) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            // An empty store gives null, as does a missing store or any other failure.
            if (store.getNumRecords() > 0) {
                return store.getRecord(1);
            }
        } catch (RecordStoreNotFoundException e) {
            // nothing saved yet
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
        return null;
    }

    public final void write(String name, byte[] data) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            // Once a record exists it is overwritten in place, so the store keeps one record and
            // only the first write adds it; failures are only printed.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(javax.microedition.rms.RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
