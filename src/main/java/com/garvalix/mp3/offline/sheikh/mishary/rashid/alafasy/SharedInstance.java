/*
 * Lazy singleton: the private constructor blocks outside creation, so the only instance is the one
 * held by InstanceHolder.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

public final class SharedInstance
{
    private SharedInstance() {
    }
    
    /**
     * The JVM initializes this holder once, on first access, so the instance is created lazily and
     * only one is ever built.
     */
    static final class InstanceHolder
    {
        public static final SharedInstance instance;
        
        static {
            instance = new SharedInstance();
        }
    }
}
