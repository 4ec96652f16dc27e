package com.lorsavio.lib.tool.bean;

import java.io.Serializable;

/**
 * An attachment as the notice screens list it: its file name, the local folder it is (or will be)
 * saved in, the icon shown for it and, where known, the address it downloads from.
 * The local file is path + uniqueName.
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = -6153294827749371046L;

    private String uniqueName;
    private String path;
    private int iconId;
    private String url;

    public FileInfo(String uniqueName, String path, int iconId) {
        this(uniqueName, path, iconId, null);
    }

    public FileInfo(String uniqueName, String path, int iconId, String url) {
        this.uniqueName = uniqueName;
        this.path = path;
        this.iconId = iconId;
        this.url = url;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }
}
