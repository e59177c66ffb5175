package com.norsarix.i.sensor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps data listeners by key and dispatches readings to them.
 */
public class ListenerRegistry {

    /**
     * Each key owns its own list. The same listener may sit under several keys, or several times
     * under one key.
     */
    private final androidx.collection.ArrayMap<String, CopyOnWriteArrayList<DataListener2>> listenersByKey = new androidx.collection.ArrayMap<>();

    /**
     * Creates the list on first use of a key. There is no duplicate check, so adding a listener
     * twice makes dispatch call it twice.
     */
    public void addListener(DataListener2 listener, String key) {
        if (listenersByKey.get(key) == null) // neu vi tri listener luu tru tai key chua ton tai
        {
            CopyOnWriteArrayList<DataListener2> listeners = new CopyOnWriteArrayList<>(); // khoi tao 1 mang chua data listener moi
            listenersByKey.put(key, listeners); // add vao listener, du lieu luu tru tai key
        }
        if (listenersByKey.get(key) != null) // neu tai vi tri luu tru ton tai listener
        {
            CopyOnWriteArrayList<DataListener2> listeners = listenersByKey.get(key);// khoi tao tham chieu den listener
            if (listeners != null) listeners.add(listener);//them 1 object datalistener vao list listeners
        }
    }

    /**
     * Removes one occurrence only. An unknown key or an absent listener is ignored. An emptied
     * list stays under its key.
     */
    public void removeListener(DataListener2 listener, String key) {
        if (listenersByKey.get(key) == null) return;
        CopyOnWriteArrayList<DataListener2> listeners = listenersByKey.get(key);
        if (listeners != null) listeners.remove(listener);
    }

    /**
     * Probe listeners run before group listeners. The probe key is group and name joined with no
     * separator, e.g. group "A" and name "B" give "AB". Null entries are skipped. Listeners
     * added or removed meanwhile (the screens do so on the UI thread while readings arrive on the
     * connection's thread) take effect from the next reading.
     */
    public void dispatch(Reading reading) {
        CopyOnWriteArrayList<DataListener2> probeListeners = listenersByKey.get(reading.getProbeGroup() + reading.getProbeName()); // listener specific to the probe under its group
        if (probeListeners != null) {
            for (DataListener2 listener : probeListeners) {
                if (listener != null) listener.onData(reading);
            }
        }
        CopyOnWriteArrayList<DataListener2> groupListeners = listenersByKey.get(reading.getProbeGroup()); //listener specific to probe group
        if (groupListeners != null) {
            for (DataListener2 listener : groupListeners) {
                if (listener != null) listener.onData(reading);
            }
        }
    }
}
