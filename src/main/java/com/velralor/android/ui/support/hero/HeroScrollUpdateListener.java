/*
 * Receives the hero text's fade value, from 0 to 1, on each flexible space update.
 */
package com.velralor.android.ui.support.hero;

public interface HeroScrollUpdateListener {
  void heroScale(float alpha);
}
