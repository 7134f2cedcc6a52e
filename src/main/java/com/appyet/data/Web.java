package com.appyet.data;

/** A row of the Web table: the page of a Web module ("Link" = a remote URL, else a bundled page). */
public class Web {
    private Long WebId;
    private Long ModuleId;
    private String Guid;
    private String Type;
    private String Data;

    public Long getWebId() {
        return WebId;
    }

    public void setWebId(Long webId) {
        WebId = webId;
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

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }
}
