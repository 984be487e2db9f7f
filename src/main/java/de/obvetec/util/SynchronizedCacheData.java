package de.obvetec.util;

/**
 * A helper class implements a thread safe cache of only one Object.
 */
public abstract class SynchronizedCacheData<T> {

  private T data;

  /**
   * initData runs under the lock; a null result is not kept, so it runs again on the next call.
   */
  public final synchronized T getData() {
    if (data == null)
      data = initData();
    return data;
  }

  /**
   * Override this method to init the data.
   */
  protected abstract T initData();

}
