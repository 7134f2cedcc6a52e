package com.appyet.metadata;

import java.util.List;

/** The app's description (assets/metadata.json): its settings, theme, modules, feeds, queries and pages. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme Theme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public List<MetadataModuleWeb> MetadataModuleWebs;
}
