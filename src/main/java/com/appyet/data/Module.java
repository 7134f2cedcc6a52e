/*
 * Holds one module row as a plain bean, with one getter and setter per field and no checks or
 * conversions. The Type string says what kind of entry the module is;
 * ApplicationContext.findHomeModule keeps the row whose type is "Home". SortOrder, TabOrder and
 * the IsTab and IsStickyOnTop flags carry its placement for callers to read. JsonData carries the
 * module's own settings as raw text.
 */
package com.appyet.data;

/** A row of the Module table: one entry of the app's navigation (a feed, a web page, a screen…). */
public class Module {
    /**
     * Null until the row is stored or the id is set.
     */
    private Long ModuleId;
    private String Guid;
    /**
     * Compared as an exact string: findHomeModule matches "Home" case-sensitively, and if several
     * rows match it keeps the last one.
     */
    private String Type;
    private String Name;
    private String Icon;
    private String GroupName;
    private int SortOrder;
    private String Layout;
    /**
     * Raw JSON text; nothing in this class parses it.
     */
    private String JsonData;
    private String StatusLabel;
    private boolean IsAdded;
    private boolean IsTab;
    private int TabOrder;
    private boolean IsStickyOnTop;
    private boolean IsCreatedByUser;
    private boolean IsExplorable;
    private boolean IsCheckable;
    private boolean IsHomeLauncherVisible;
    /**
     * The only field that starts at a non-default value: a new module is active until
     * setIsActive(false) is called.
     */
    private boolean IsActive = true;

    /**
     * Leaves the other object fields null, the other booleans false, and SortOrder and TabOrder
     * zero.
     */
    public Module() {
    }

    public Long getModuleId() {
        return ModuleId;
    }

    public void setModuleId(Long moduleId) {
        ModuleId = moduleId;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        GroupName = groupName;
    }

    public int getSortOrder() {
        return SortOrder;
    }

    public void setSortOrder(int sortOrder) {
        SortOrder = sortOrder;
    }

    public String getLayout() {
        return Layout;
    }

    public void setLayout(String layout) {
        Layout = layout;
    }

    public String getJsonData() {
        return JsonData;
    }

    public void setJsonData(String jsonData) {
        JsonData = jsonData;
    }

    public String getStatusLabel() {
        return StatusLabel;
    }

    public void setStatusLabel(String statusLabel) {
        StatusLabel = statusLabel;
    }

    public boolean getIsAdded() {
        return IsAdded;
    }

    public void setIsAdded(boolean isAdded) {
        IsAdded = isAdded;
    }

    public boolean getIsTab() {
        return IsTab;
    }

    public void setIsTab(boolean isTab) {
        IsTab = isTab;
    }

    public int getTabOrder() {
        return TabOrder;
    }

    public void setTabOrder(int tabOrder) {
        TabOrder = tabOrder;
    }

    public boolean getIsStickyOnTop() {
        return IsStickyOnTop;
    }

    public void setIsStickyOnTop(boolean isStickyOnTop) {
        IsStickyOnTop = isStickyOnTop;
    }

    public boolean getIsCreatedByUser() {
        return IsCreatedByUser;
    }

    public void setIsCreatedByUser(boolean isCreatedByUser) {
        IsCreatedByUser = isCreatedByUser;
    }

    public boolean getIsExplorable() {
        return IsExplorable;
    }

    public void setIsExplorable(boolean isExplorable) {
        IsExplorable = isExplorable;
    }

    public boolean getIsCheckable() {
        return IsCheckable;
    }

    public void setIsCheckable(boolean isCheckable) {
        IsCheckable = isCheckable;
    }

    public boolean getIsHomeLauncherVisible() {
        return IsHomeLauncherVisible;
    }

    public void setIsHomeLauncherVisible(boolean isHomeLauncherVisible) {
        IsHomeLauncherVisible = isHomeLauncherVisible;
    }

    public boolean getIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean isActive) {
        IsActive = isActive;
    }
}
