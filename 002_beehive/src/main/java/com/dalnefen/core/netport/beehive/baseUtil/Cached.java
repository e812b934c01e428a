package com.dalnefen.core.netport.beehive.baseUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存处理类
 * 缓存内容有最大有效期（默认5分钟，可以为单个key指定更短的有效期），过期内容在定期清理时删除。
 * 最大缓存内容个数默认为10000条，达到上限后不再放入新内容。
 */
public class Cached {
    // 存放缓存内容
    private static ConcurrentHashMap<String, Object> cached = null;
    // 存放缓存开始时间 用来计算缓存是否过期
    private static ConcurrentHashMap<String, Long> puttime = null;
    // 自定义缓存时间，单位为毫秒
    public static ConcurrentHashMap<String, Long> bufferTime = null;

    // 最大缓存时间，默认5分钟
    private static long maximes = 1000 * 60 * 5;

    // 最大缓存内容个数,默认值为10000，可以动过参数修改
    private static int size = 10000;

    // 上次清理缓存时间
    private static long lastclenttime = 0;

    public static void Cachedinit() {

    }

    /**
     * 设置在缓存中的内容
     *
     * @param key
     * @param cachedobject
     */
    public synchronized static void put(String key, Object cachedobject) {
        // Every public entry point calls cleanup first. On the first call lastclenttime is 0, so
        // runclean runs and creates the three maps. They are null until then. Puts hold the same
        // lock as the sweep, so none lands in maps that a sweep is replacing.
        cleanup();
        // Once size entries are held, further puts are dropped silently. This includes puts for
        // keys already present. Room opens only after a sweep removes expired entries.
        if (cached.size() >= size) {
            return;
        }
        // A plain put gives the key the full lifetime again, dropping any shorter one set before.
        bufferTime.remove(key);
        cached.put(key, cachedobject);
        puttime.put(key, System.currentTimeMillis());
    }

    /**
     * 设置在缓存中的内容，动态指定缓存多少毫秒后失效（不超过最大缓存时间）
     *
     * @param key
     * @param cachedobject
     * @param time         缓存时间， 单位为毫秒
     */
    public synchronized static void put(String key, Object cachedobject, long time) {
        cleanup();
        if (cached.size() >= size) {
            return;
        }

        // The time is stored as given. getMaxBuffterTime caps it at maximes when it is read.
        bufferTime.put(key, time);
        cached.put(key, cachedobject);
        puttime.put(key, System.currentTimeMillis());
    }

    /**
     * 放入控制到用户下的缓存（用户级别的缓存） userhid为业务中具体的唯一标识，例如hid
     *
     * @param key
     * @param cachedobject
     * @param userhid
     */
    public static void put(String key, Object cachedobject, String userhid) {
        // The user-level entry lives in the same maps as plain keys, under the combined key.
        String keys = getKey(key, userhid);
        put(keys, cachedobject);
    }

    /**
     * 通过hid 获取key，防止key冲突直接调用
     *
     * @param keyname
     * @param userhid
     * @return
     */
    public static String getKey(String keyname, String userhid) {
        // Plain concatenation with no separator. For example, userhid "1" with key "23" and
        // userhid "12" with key "3" both give "123".
        return userhid + keyname;
    }

    /**
     * 清除缓存对象
     */
    public synchronized static void cleanup() {
        long lastrun = System.currentTimeMillis();
        // Sweeps at most once per maximes milliseconds. The method is synchronized, so only one
        // thread sweeps at a time.
        if (lastrun - lastclenttime > maximes) {
            runclean();
            lastclenttime = lastrun;
        }
    }

    /**
     * 清除缓存
     */
    public static void runclean() {
        // The first run only creates the maps and returns.
        if (cached == null) {
            cached = new ConcurrentHashMap<String, Object>();
            puttime = new ConcurrentHashMap<String, Long>();
            bufferTime = new ConcurrentHashMap<String, Long>();
            return;
        }
        ConcurrentHashMap<String, Object> newcached = new ConcurrentHashMap<String, Object>();
        ConcurrentHashMap<String, Long> newputtime = new ConcurrentHashMap<String, Long>();
        ConcurrentHashMap<String, Long> newbufferTime = new ConcurrentHashMap<String, Long>();

        long end = System.currentTimeMillis();
        // Works on a snapshot of the keys and fills new maps. Live entries are copied over and the
        // new maps are swapped in, rather than removing entries in place.
        Object[] keys = cached.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];

            Long starttime = puttime.get(key);
            // A key with no put time counts as put at time 0, so it is always dropped.
            if (starttime == null) {
                starttime = 0l;
            }
            long timenext = end - starttime;
            // An entry survives only while younger than its own limit. With a per-key time of
            // 1000, it is dropped once it is 1000 ms old.
            if (timenext < getMaxBuffterTime(key)) {
                newcached.put(key, cached.get(key));
                newputtime.put(key, puttime.get(key));
                // 如果有动态缓存时间，直接替换到新的缓存时间上（因为已经取出的动态缓存的时间，重新取还是一样的）
                if (bufferTime.get(key) != null) {
                    newbufferTime.put(key, bufferTime.get(key));
                }
            }
        }
        cached = null;
        cached = newcached;
        puttime = null;
        puttime = newputtime;

        bufferTime = null;
        bufferTime = newbufferTime;
    }

    /**
     * 返回缓存对象的接口
     *
     * @param key
     * @return
     */
    public static Object get(String key) {
        cleanup();
        // Read once, as a sweep on another thread may swap the maps between two reads.
        Long starttime = puttime.get(key);
        if (starttime == null) {
            return null;
        }
        long end = System.currentTimeMillis();
        // An expired entry reads as null here, but stays in the maps until the next sweep.
        if (end - starttime > getMaxBuffterTime(key)) {
            return null;
        }
        return cached.get(key);
    }

    /**
     * 获取最大缓存时间
     *
     * @param key
     * @return
     */
    public static long getMaxBuffterTime(String key) {
        // A per-key time applies only when it is shorter than maximes. With maximes 300000 and a
        // key time of 600000, the result is 300000.
        Long bimes = bufferTime.get(key);
        long bufftime = maximes;
        if (bimes != null && bimes < maximes) {
            bufftime = bimes;
        }

        return bufftime;
    }

    /**
     * 根据userhid获取数据
     */
    public static Object get(String key, String userhid) {
        String keys = getKey(key, userhid);
        return get(keys);
    }

    /**
     * 获取缓存容量大小
     *
     * @return
     */
    public static int getSize() {
        return size;
    }

    /**
     * 修改缓存内容大小
     *
     * @param size
     */
    public static void setSize(int size) {
        Cached.size = size;
    }

    /**
     * 设置缓存时间（单位为分钟），如果输入的缓存时间不是数字，就设置为默认值20分钟
     */
    public static void setTimes(String times) {
        // Null leaves maximes unchanged. Input "5" gives 300000 ms. Non-numeric input gives 20
        // minutes.
        long catimese = 1200000;// 默认20分钟
        if (times == null) {
            return;
        }
        try {
            catimese = Long.parseLong(times);
            catimese = catimese * 60000;// 时间单位为分钟

        } catch (Exception E) {
            catimese = 20 * 60000;// 确保取值不会出问题
        }
        maximes = catimese;
    }

    /**
     * 设置缓存容量
     */
    public static void setSize(String size) {
        // Null leaves size unchanged. Non-numeric input gives 500.
        int casize = 500;
        if (size == null) {
            return;
        }
        try {
            casize = Integer.parseInt(size);

        } catch (Exception E) {
            casize = 500;// 确保取值不会出问题
        }
        Cached.size = casize;
    }

    /**
     * 获取最大缓存时间
     *
     * @return
     */
    public static long getMaximes() {
        return maximes;
    }

    /**
     * 设置最大缓存时间
     *
     * @param maximes
     */
    public static void setMaximes(long maximes) {
        // Also changes how often cleanup sweeps, since the interval is maximes.
        Cached.maximes = maximes;
    }

    public static void main(String[] args) {

    }

}
