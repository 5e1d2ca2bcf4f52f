package com.melrizo.player.view.base;

import android.content.Context;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import source.DataSource;

/**
 * View-model base: holds the context, the attached view and the work started for it, which is
 * disposed when the view model is cleared.
 */
public abstract class BaseViewModel<V extends BaseView> {
  protected final Context context;
  private final CompositeDisposable disposables = new CompositeDisposable();
  private V view;

  public BaseViewModel(Context context, DataSource dataSource) {
    this.context = context;
  }

  public void attachView(V view) {
    this.view = view;
  }

  public V getView() {
    return view;
  }

  public void addDisposable(Disposable disposable) {
    disposables.add(disposable);
  }

  public void create() {
  }

  public void start() {
  }

  public void resume() {
  }

  public void pause() {
  }

  public void stop() {
  }

  /**
   * Detaches the view and clears the view model.
   */
  public void destroy() {
    view = null;
    onCleared();
  }

  protected void onCleared() {
    disposables.clear();
  }
}
