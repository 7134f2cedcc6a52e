package com.appyet.metadata;

/** The page of a Web module: Type "Link" with a URL in Data, else the bundled page web/w<Guid>.html. */
public class MetadataModuleWeb {
    public String Guid;
    public long ModuleId;
    public String Type;
    public String Data;
    public boolean IsAllowPullToRefresh;
    public boolean IsShowAd;
}
