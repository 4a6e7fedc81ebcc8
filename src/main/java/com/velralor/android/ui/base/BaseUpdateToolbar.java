package com.velralor.android.ui.base;

import android.view.View;

/**
 * Interface for handling all toolbar operations, including:
 * <ul>
 * <li>setting the background color, background image(s), and content/title</li>
 * <li>setting the toolbar content's view</li>
 * </ul>
 */
public interface BaseUpdateToolbar {
  /**
   * Updates the toolbar's background color.
   *
   * @param color The background color.
   */
  void updateToolbarColor(int color);

  /**
   * Updates the toolbar's background image.
   *
   * @param image The background image.
   */
  void updateToolbarBackground(int image);

  /**
   * Updates the text content.
   *
   * @param content String content for the toolbar.
   */
  void updateToolbarTitle(String content);

  /**
   * Updates the view content.
   *
   * @param view Layout view.
   * @return The view.
   */
  View updateToolbarContent(int view);

  /**
   * Sets the toolbar's scrim visibility.
   *
   * @param isVisible True if it should be visible, false otherwise.
   */
  void setToolbarScrimVisible(boolean isVisible);
}
