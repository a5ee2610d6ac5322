/*
 * App metadata for an ad; hasAppInfo considers only its name, package, version, developer and link
 * fields.
 */
package com.telrolin.render;

public final class AppAsset {
    public String appName;
    public String packageName;
    public String version;
    public String developer;
    public String appSize;
    public String permissionUrl;
    public String privacyUrl;
    public String description;
    public String iconUrl;
    public String downloadUrl;
    public boolean forceDownload;
}
