/*
 * Holds one video format (size, container and codec names) in public fields and prints it as one
 * readable line.
 */
package com.tm.util;

public class Resolution {
    public int Width;       //Video width
    public int Height;      //Video height
    public String Container;//Container type
    public String AudioCodec;//Audio codec
    public String VideoCodec;//Video codec

    public Resolution(int _width, int _height, String _container, String
            _audiocodec, String _videocodec)
    {
        Width = _width;
        Height = _height;
        Container = _container;
        AudioCodec = _audiocodec;
        VideoCodec = _videocodec;
    }

    @Override
    public String toString()
    {
        // E.g. mp4, 1280x720, h264 and aac print as "mp4  1280x720 Video: h264 Audio: aac".
        String res = "";
        res += Container + "  " + Width + "x" + Height;
        res += " Video: " + VideoCodec + " Audio: " + AudioCodec;
        return res;
    }
}
