package com.norsarix.i.sensor;

import java.util.ArrayList;

/**
 * Keeps data listeners by key and dispatches readings to them.
 */
public class ListenerRegistry {

    /**
     * Each key owns its own list. The same listener may sit under several keys, or several times
     * under one key.
     */
    private final androidx.collection.ArrayMap<String, ArrayList<DataListener2>> listenersByKey = new androidx.collection.ArrayMap<>();

    /**
     * Creates the list on first use of a key. There is no duplicate check, so adding a listener
     * twice makes dispatch call it twice.
     */
    public synchronized void addListener(DataListener2 listener, String key) {
        if (listenersByKey.get(key) == null) // neu vi tri listener luu tru tai key chua ton tai
        {
            ArrayList<DataListener2> listeners = new ArrayList<>(); // khoi tao 1 mang chua data listener moi
            listenersByKey.put(key, listeners); // add vao listener, du lieu luu tru tai key
        }
        if (listenersByKey.get(key) != null) // neu tai vi tri luu tru ton tai listener
        {
            ArrayList<DataListener2> listeners = listenersByKey.get(key);// khoi tao tham chieu den listener
            if (listeners != null) listeners.add(listener);//them 1 object datalistener vao list listeners
        }
    }

    /**
     * Removes one occurrence only. An unknown key or an absent listener is ignored. An emptied
     * list stays under its key.
     */
    public synchronized void removeListener(DataListener2 listener, String key) {
        if (listenersByKey.get(key) == null) return;
        ArrayList<DataListener2> listeners = listenersByKey.get(key);
        if (listeners != null) listeners.remove(listener);
    }

    /**
     * Probe listeners run before group listeners. The probe key is group and name joined with no
     * separator, e.g. group "A" and name "B" give "AB". Null entries are skipped. Each list is
     * copied first: the pages add listeners on the main thread while readings arrive on the
     * connection's thread.
     */
    public void dispatch(Reading reading) {
        ArrayList<DataListener2> probeListeners;
        ArrayList<DataListener2> groupListeners;
        synchronized (this) {
            probeListeners = listenersByKey.get(reading.getProbeGroup() + reading.getProbeName()); // listener specific to the probe under its group
            if (probeListeners != null) probeListeners = new ArrayList<>(probeListeners);
            groupListeners = listenersByKey.get(reading.getProbeGroup()); //listener specific to probe group
            if (groupListeners != null) groupListeners = new ArrayList<>(groupListeners);
        }
        if (probeListeners != null) {
            for (DataListener2 listener : probeListeners) {
                if (listener != null) listener.onData(reading);
            }
        }
        if (groupListeners != null) {
            for (DataListener2 listener : groupListeners) {
                if (listener != null) listener.onData(reading);
            }
        }
    }
}
