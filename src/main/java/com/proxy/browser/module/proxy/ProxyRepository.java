/*
 * Moves proxy server entries and per-domain flags between plain objects and ProxyContentProvider
 * through the app's ContentResolver, wrapping each operation in an RxJava Observable. Nothing
 * touches the database until someone subscribes, and each subscription repeats the work on
 * whatever scheduler the caller chooses. The synchronized keyword only guards building the
 * Observable, not the later database work. Each path in the call methods emits one value and then
 * completes. The load methods emit null rather than an empty list when nothing is stored.
 */
package com.proxy.browser.module.proxy;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.proxy.browser.app.App;
import com.proxy.browser.module.proxy.table.DomainRepoter;
import com.proxy.browser.module.proxy.table.ServiceProxy;

import rx.Observable;
import rx.Subscriber;

import java.util.ArrayList;
import java.util.List;

        public class ProxyRepository {

            /**
             * Replaces the whole ServiceProxy table. The delete and the bulkInsert are separate
             * resolver calls, so the old rows are already gone if the insert later fails, and only
             * the inserted rows share a transaction. An empty list emits false and leaves the
             * existing rows untouched.
             */
            public static synchronized Observable<Boolean> saveProxies(final List<ServiceProxy> proxies) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (proxies.size() > 0){
                    App.getAppContext().getContentResolver().delete(ProxyContentProvider.SERVICE_PROXY_URI, null, null);
                    ContentValues[] cv = new ContentValues[proxies.size()];
                    for (ServiceProxy proxy : proxies){
                        ContentValues values = new ContentValues();
                        values.put("ip", proxy.ip);
                        values.put("port", proxy.port);
                        values.put("protocol", proxy.protocol);
                        values.put("password", proxy.password);
                        values.put("load", proxy.load);
                        values.put("domainBack", proxy.domainBack);
                        // Places each proxy at the position indexOf finds for it, and indexOf
                        // searches by equals from the start of the list.
                        cv[proxies.indexOf(proxy)] = values;
                    }
                    // The provider returns the array length, so insertedCount is greater than 0 whenever the
                    // list is non-empty.
                    int insertedCount = App.getAppContext().getContentResolver().bulkInsert(ProxyContentProvider.SERVICE_PROXY_URI, cv);
                    if (insertedCount > 0) {
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                            } else {
                        subscriber.onNext(false);
                        subscriber.onCompleted();
                            }
                } else {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                    }
            }
        });
            }

            /**
             * Reads every column of every row in the provider's default order (projection,
             * selection and sort are all null) and copies each row into a new ServiceProxy. A null
             * cursor or an empty table emits null.
             */
            public static synchronized Observable<List<ServiceProxy>> loadProxies() {
        return Observable.create(new Observable.OnSubscribe<List<ServiceProxy>>(){
            @Override
            public void call(Subscriber<? super List<ServiceProxy>> subscriber) {
                Cursor cursor = App.getAppContext().getContentResolver().query(ProxyContentProvider.SERVICE_PROXY_URI, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    List<ServiceProxy> proxies = new ArrayList<>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ServiceProxy proxy = new ServiceProxy();
                        proxy.dbid = cursor.getLong(cursor.getColumnIndex("dbid"));
                        proxy.ip = cursor.getString(cursor.getColumnIndex("ip"));
                        proxy.port = cursor.getInt(cursor.getColumnIndex("port"));
                        proxy.protocol = cursor.getString(cursor.getColumnIndex("protocol"));
                        proxy.password = cursor.getString(cursor.getColumnIndex("password"));
                        proxy.load = cursor.getInt(cursor.getColumnIndex("load"));
                        proxy.domainBack = cursor.getString(cursor.getColumnIndex("domainBack"));
                        proxies.add(proxy);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    subscriber.onNext(proxies);
                    subscriber.onCompleted();
                } else {
                    if (cursor != null) cursor.close();
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    }
            }
        });
            }

            /**
             * Acts as an upsert by domain: deleting rows with the same domain before the insert
             * keeps one row per domain. For example, saving example.com with isWhite 1 after an
             * earlier 0 leaves a single row holding 1. The delete and the insert are not in one
             * transaction. The emitted true only means the provider returned a row Uri.
             */
            public static synchronized Observable<Boolean> saveDomain(final DomainRepoter domainRepoter) {
        return Observable.create(new Observable.OnSubscribe<Boolean>(){
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                App.getAppContext().getContentResolver().delete(ProxyContentProvider.DOMAIN_REPORTER_URI, "domain=?", new String[] {domainRepoter.domain});
                ContentValues values = new ContentValues();
                values.put("domain", domainRepoter.domain);
                values.put("isWhite", domainRepoter.isWhite);
                Uri uri = App.getAppContext().getContentResolver().insert(ProxyContentProvider.DOMAIN_REPORTER_URI, values);
                if (uri != null){
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } else {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                }
            }
        });
            }

            /**
             * Follows the same pattern as loadProxies, emitting the rows as DomainRepoter objects,
             * or null when the table is empty or the cursor is null.
             */
            public static synchronized Observable<List<DomainRepoter>> loadDomains() {
        return Observable.create(new Observable.OnSubscribe<List<DomainRepoter>>(){
            @Override
            public void call(Subscriber<? super List<DomainRepoter>> subscriber) {
                Cursor cursor = App.getAppContext().getContentResolver().query(ProxyContentProvider.DOMAIN_REPORTER_URI, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    List<DomainRepoter> domainRepoters = new ArrayList<>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        DomainRepoter repoter = new DomainRepoter();
                        repoter.dbid = cursor.getLong(cursor.getColumnIndex("dbid"));
                        repoter.domain = cursor.getString(cursor.getColumnIndex("domain"));
                        repoter.isWhite = cursor.getInt(cursor.getColumnIndex("isWhite"));
                        domainRepoters.add(repoter);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    subscriber.onNext(domainRepoters);
                    subscriber.onCompleted();
                } else {
                    if (cursor != null) cursor.close();
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        });
            }

    /**
     * A null selection asks the provider to delete every DomainRepoter row, and the emitted count
     * is whatever the DAO's delete reports.
     */
    public static synchronized Observable<Integer> clearDomains() {
        return Observable.create(new Observable.OnSubscribe<Integer>(){
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                subscriber.onNext(App.getAppContext().getContentResolver().delete(ProxyContentProvider.DOMAIN_REPORTER_URI, null, null));
                subscriber.onCompleted();
            }
        });
    }
}
