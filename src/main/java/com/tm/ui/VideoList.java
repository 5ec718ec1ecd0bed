/*
 * Names a list of video items; it adds nothing to ArrayList.
 */
package com.tm.ui;

import java.util.ArrayList;

public class VideoList extends ArrayList<VideoItem> {

}
