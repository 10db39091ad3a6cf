/*
 * Reads and writes keyed panel caches on the central server through ApiPanelCache, and wraps the
 * results in PanelCacheReader for merging. readCache yields cached data only when the downloaded
 * row carries modify_value_; every other outcome gives a reader whose cacheData is null. Callers
 * attach their own DataSet with setDataSet and then chain rewrite, rewriteHead or doubleAdd. Each
 * of these does nothing while either side is null, so ifCacheNull is where the no-cache path is
 * handled.
 */
package com.sytenix.npl.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import site.obvoro.csp.api.ApiPanelCache;
import site.obvoro.csp.api.CspServer;

/***
 * 调取中央服务中的Panelcache工具类
 */
public class PanelCacheUtils {

    // 获取中央服务器缓存
    public static PanelCacheReader readCache(IHandle handle, String key) {
        ApiPanelCache apiPanelCache = CspServer.target(ApiPanelCache.class);
        DataSet ds = apiPanelCache.download(handle, DataRow.of(
                "key_", key));
        // A failed download and an empty one are handled alike: both give a reader with no cache
        // data.
        if (!ds.isFail()) {
            if (!ds.eof()){
                DataSet dataSet = new DataSet();
                if (ds.current().hasValue("modify_value_")){
                    // Only the current row of the download is examined; the JSON in its
                    // modify_value_ is loaded into a new DataSet, which becomes cacheData.
                    return new PanelCacheReader(dataSet.setJson(ds.getString("modify_value_")));
                }
                // 仅返回修改值，缓存数据不读取
                if (!ds.getDatetime("cache_time_").after(new Datetime())){
                    return new PanelCacheReader();
                }
                return new PanelCacheReader();
            }
        }
        return new PanelCacheReader();
    }

    public static void setCache(IHandle handle, DataSet dataSet, String key, long cacheTime) {
        ApiPanelCache apiPanelCache = CspServer.target(ApiPanelCache.class);
        // The key, cacheTime and the dataset's JSON are sent in one row; the call's result is not
        // read.
        apiPanelCache.setCache(handle, DataRow.of("key_", key,
                "cache_time_", cacheTime,
                "data_", dataSet.json())
        );
    }

    /**
     * Holds the cached data next to the caller's fresh data so that chosen fields can be
     * overwritten from a combination of both. Every mutator returns this, so calls can be chained.
     */
    public static class PanelCacheReader {
        // 缓存数据
        private DataSet cacheData;
        // 接口返回的数据源
        private DataSet dataSet;
        // 是否要求缓存数据与数据源都不为空
        private boolean bodyIsNotNull;

        public PanelCacheReader() {
        }

        public PanelCacheReader(DataSet cacheData) {
            this.cacheData = cacheData;
        }

        public PanelCacheReader(DataSet cacheData, DataSet dataSet) {
            this.cacheData = cacheData;
            this.dataSet = dataSet;
        }

        public PanelCacheReader rewrite(String field, BiFunction<DataSet, DataSet, Object> function) {
            return rewrite(field, function, t -> true);
        }

        /**
         * The function receives (dataSet, cacheData) in that order. Its result is written into the
         * current row of dataSet only if verify accepts it. With bodyIsNotNull set, an empty
         * dataSet or an empty cacheData skips the write.
         */
        public PanelCacheReader rewrite(String field, BiFunction<DataSet, DataSet, Object> function, Predicate<Variant> verify) {
            if (cacheData == null || dataSet == null) return this;
            if (bodyIsNotNull) {
                if (cacheData.eof() || dataSet.eof()) {
                    return this;
                }
            }
            Object apply = function.apply(dataSet, cacheData);
            Variant variant = new Variant(apply);
            if (verify.test(variant)) {
                dataSet.setValue(field, apply);
            }
            return this;
        }

        public PanelCacheReader doubleAdd(String field, Predicate<Variant> verify) {
            // Adds the field's value from the current row of each side and rounds to two decimals,
            // for example 1.111 + 2.222 gives 3.33.
            return rewrite(field, (t, u) -> Utils.roundTo((t.getDouble(field) + u.getDouble(field)), -2), verify);
        }

        public PanelCacheReader rewriteHead(String field, BiFunction<DataSet, DataSet, Object> funtion) {
            return rewriteHead(field, funtion, t -> true);
        }

        /**
         * Works like rewrite, but writes the accepted result into dataSet's head row instead of
         * its current row.
         */
        public PanelCacheReader rewriteHead(String field, BiFunction<DataSet, DataSet, Object> funtion, Predicate<Variant> verify) {
            if (cacheData == null || dataSet == null) return this;
            if (bodyIsNotNull) {
                if (cacheData.eof() || dataSet.eof()) {
                    return this;
                }
            }
            Object apply = funtion.apply(dataSet, cacheData);
            Variant variant = new Variant(apply);
            if (verify.test(variant)) {
                dataSet.head().setValue(field, apply);
            }
            return this;
        }

        public DataSet getCacheData() {
            return cacheData;
        }

        public DataSet getDataSet() {
            return dataSet;
        }

        public PanelCacheReader setDataSet(DataSet dataSet) {
            this.dataSet = dataSet;
            return this;
        }

        public boolean isBodyIsNotNull() {
            return bodyIsNotNull;
        }

        public PanelCacheReader setBodyIsNotNull(boolean bodyIsNotNull) {
            this.bodyIsNotNull = bodyIsNotNull;
            return this;
        }

        public PanelCacheReader setBodyIsNotNull() {
            this.bodyIsNotNull = true;
            return this;
        }

        /**
         * The callback runs only when cacheData is null; an empty but non-null cache does not
         * trigger it.
         */
        public PanelCacheReader ifCacheNull(Runnable runnable) {
            if (cacheData == null) {
                runnable.run();
            }
            return this;
        }
    }

}
