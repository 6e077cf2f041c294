/*
 * Plain mutable bean that holds three RiffsyGifBean values (nanogif, tinygif and gif) behind
 * getters and setters, each field staying null until its setter is called.
 */
package com.vellanex.sobrr.base.component.riffsy;

public class RiffsyMediaBean
{
    private RiffsyGifBean nanogif;

    private RiffsyGifBean tinygif;

    private RiffsyGifBean gif;

    public RiffsyGifBean getNanogif()
    {
        return nanogif;
    }

    public void setNanogif(RiffsyGifBean nanogif)
    {
        this.nanogif = nanogif;
    }

    public RiffsyGifBean getTinygif()
    {
        return tinygif;
    }

    public void setTinygif(RiffsyGifBean tinygif)
    {
        this.tinygif = tinygif;
    }

    public RiffsyGifBean getGif()
    {
        return gif;
    }

    public void setGif(RiffsyGifBean gif)
    {
        this.gif = gif;
    }
}
