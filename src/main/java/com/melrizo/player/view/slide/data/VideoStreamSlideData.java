package com.melrizo.player.view.slide.data;

/**
 * A video stream played from its URL as given.
 */
public class VideoStreamSlideData extends RemoteVideoSlideData {
}
