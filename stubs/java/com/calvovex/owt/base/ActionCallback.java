/* Stand-in for the customised OWT conference client (com.calvovex.owt, a closed SDK). */
package com.calvovex.owt.base;

public interface ActionCallback<T> {
  void onSuccess(T result);

  void onFailure(OwtError error);
}
