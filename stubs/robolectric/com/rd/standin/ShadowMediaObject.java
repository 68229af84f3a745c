package com.rd.standin;

import com.rd.xpk.editor.modal.MediaObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine's media record (the natives of MediaObject). A record holds
 * three separate kinds of numbered slots: scalars, byte arrays and long arrays; a copy is deep.
 * The handle written into m_lNativeHandle finds the record again (transitions and groups hand
 * the handles of other records to the engine).
 */
@Implements(value = MediaObject.class, callNativeMethodsByDefault = true)
public class ShadowMediaObject {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Record> records = new ConcurrentHashMap<>();

    @RealObject
    private MediaObject realObject;

    /** One native media record. */
    public static class Record {
        final HashMap<Integer, Long> scalars = new HashMap<>();
        final HashMap<Integer, byte[]> bytes = new HashMap<>();
        final HashMap<Integer, ArrayList<Long>> arrays = new HashMap<>();

        public synchronized long scalar(int id) {
            Long v = scalars.get(id);
            return v == null ? 0 : v;
        }

        public synchronized byte[] bytes(int id) {
            byte[] b = bytes.get(id);
            return b == null ? null : b.clone();
        }

        public synchronized long arrayValue(int id, int index) {
            ArrayList<Long> list = arrays.get(id);
            return list == null || index < 0 || index >= list.size() ? -1 : list.get(index);
        }

        public String path() {
            byte[] b = bytes(100);
            return b == null ? null : new String(b);
        }

        synchronized Record copy() {
            Record r = new Record();
            r.scalars.putAll(scalars);
            for (Map.Entry<Integer, byte[]> e : bytes.entrySet()) {
                r.bytes.put(e.getKey(), e.getValue().clone());
            }
            for (Map.Entry<Integer, ArrayList<Long>> e : arrays.entrySet()) {
                r.arrays.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            return r;
        }
    }

    /** The record behind a handle, null if there is none. */
    public static Record recordOf(long handle) {
        return records.get(handle);
    }

    public static Record recordOf(MediaObject media) {
        return recordOf(handleOf(media));
    }

    private static long handleOf(MediaObject media) {
        return ReflectionHelpers.<Long>getField(media, "m_lNativeHandle");
    }

    private Record record() {
        Record r = recordOf(realObject);
        if (r == null) {
            throw new IllegalStateException("Media record released");
        }
        return r;
    }

    @Resetter
    public static void reset() {
        records.clear();
    }

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(MediaObject src) {
        Record source = src == null ? null : recordOf(src);
        long handle = nextHandle.getAndIncrement();
        records.put(handle, source == null ? new Record() : source.copy());
        ReflectionHelpers.setField(MediaObject.class, realObject, "m_lNativeHandle", handle);
    }

    @Implementation
    protected void native_finalize() {
        records.remove(handleOf(realObject));
        ReflectionHelpers.setField(MediaObject.class, realObject, "m_lNativeHandle", 0L);
    }

    @Implementation
    protected int native_setData(int id, byte[] data) {
        Record r = record();
        synchronized (r) {
            if (data == null) {
                r.bytes.remove(id);
            } else {
                r.bytes.put(id, data.clone());
            }
        }
        return 0;
    }

    @Implementation
    protected byte[] native_getByteArray(int id) {
        return record().bytes(id);
    }

    @Implementation
    protected void native_setData(int id, int data) {
        native_setData(id, (long) data);
    }

    @Implementation
    protected void native_setData(int id, long data) {
        Record r = record();
        synchronized (r) {
            r.scalars.put(id, data);
        }
    }

    @Implementation
    protected int native_getInteger(int id) {
        return (int) record().scalar(id);
    }

    @Implementation
    protected long native_getLong(int id) {
        return record().scalar(id);
    }

    /** An index outside the array appends. */
    @Implementation
    protected void native_setArrayData(int id, int index, long data) {
        Record r = record();
        synchronized (r) {
            ArrayList<Long> list = r.arrays.computeIfAbsent(id, k -> new ArrayList<>());
            if (index >= 0 && index < list.size()) {
                list.set(index, data);
            } else {
                list.add(data);
            }
        }
    }

    @Implementation
    protected int native_getArrayDataSize(int id) {
        Record r = record();
        synchronized (r) {
            ArrayList<Long> list = r.arrays.get(id);
            return list == null ? 0 : list.size();
        }
    }

    /** An index outside the array gives -1. */
    @Implementation
    protected long native_getArrayData(int id, int index) {
        return record().arrayValue(id, index);
    }

    @Implementation
    protected int native_removeArrayData(int id) {
        Record r = record();
        synchronized (r) {
            r.arrays.remove(id);
        }
        return 0;
    }
}
