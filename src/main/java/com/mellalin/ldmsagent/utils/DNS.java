/*
 * Wraps a dnsjava lookup so each query answers without cached results: the constructor builds the
 * lookup with its cache set to null and an optional resolver, and run() empties the shared default
 * IN-class cache before querying. Callers get an outer instance from get(), then a lookup from
 * getLookup().
 */
package com.mellalin.ldmsagent.utils;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;

public class DNS {

    public interface ILookup {
        public Record[] run() throws Exception;
    }

    /**
     * This is a non-static inner class, so getLookup needs a DNS instance, which get() supplies.
     */
    private class Lookup implements ILookup {

        org.xbill.DNS.Lookup _lookup = null;

        Lookup(String name, int type, Resolver resolver) throws Exception {
            try {
                _lookup = new org.xbill.DNS.Lookup(name, type);
                _lookup.setCache(null);
                if (resolver != null) {
                    _lookup.setResolver(resolver);
                }
            }catch (Exception e) {
                e.printStackTrace();
                // The exception is rethrown after printing, so the caller of getLookup still sees
                // a failed construction, such as a name that cannot be parsed.
                throw e;
            }
        }

        @Override
        public Record[] run() {
            Record[] records = null;
            if (_lookup != null) {
                // The shared default cache is cleared before every run, so earlier stored answers
                // are not reused.
                org.xbill.DNS.Lookup.getDefaultCache(DClass.IN).clearCache();
                records = _lookup.run();
            }
            return records;
        }
    }

    public static DNS get() {
        return new DNS();
    }

    public ILookup getLookup(String name, int type, Resolver resolver) throws Exception {
        return new Lookup(name, type, resolver);
    }
}
