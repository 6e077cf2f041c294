package com.vellanex.sobrr.base.component.riffsy;

/**
 * One rendition of a GIF search result: the GIF's URL and a still preview of it.
 */
public class RiffsyGifBean
{
    private String url;

    private String preview;

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getPreview()
    {
        return preview;
    }

    public void setPreview(String preview)
    {
        this.preview = preview;
    }
}
