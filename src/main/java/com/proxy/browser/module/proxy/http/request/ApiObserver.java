/*
 * Observer that acts only on error, by calling ProxyRequestFallback.fetchVpnConfig; values and
 * completion are ignored unless a subclass overrides them.
 */
package com.proxy.browser.module.proxy.http.request;

import rx.Observer;

/**
 * 服务器接口调用观察者，出错时交给备用流程
 */
public class ApiObserver<T> implements Observer<T> {

  @Override
  public void onError(Throwable e) {
    ProxyRequestFallback.fetchVpnConfig();
  }

  @Override
  public void onCompleted() {

  }

  @Override
  public void onNext(T value) {

  }
}
