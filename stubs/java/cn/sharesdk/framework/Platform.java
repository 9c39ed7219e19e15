// Stand-in for the share service SDK (ShareSDK), not served by any registry.
package cn.sharesdk.framework;

/** A place to share to; share(params) records the share. */
public abstract class Platform {

    /** What a share carries. */
    public static class ShareParams {
        private String platform, title, titleUrl, text, url, imagePath;

        public void setTitle(String title) { this.title = title; }
        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
        public void setText(String text) { this.text = text; }
        public void setUrl(String url) { this.url = url; }
        public void setImagePath(String imagePath) { this.imagePath = imagePath; }

        public String getPlatform() { return platform; }
        public String getTitle() { return title; }
        public String getTitleUrl() { return titleUrl; }
        public String getText() { return text; }
        public String getUrl() { return url; }
        public String getImagePath() { return imagePath; }

        ShareParams copy() {
            ShareParams p = new ShareParams();
            p.title = title; p.titleUrl = titleUrl; p.text = text; p.url = url; p.imagePath = imagePath;
            return p;
        }
    }

    public abstract String getName();

    /**
     * Only records the share, unlike the real SDK, which sends it to the platform.
     */
    public void share(ShareParams params) {
        params.platform = getName();
        ShareSDK.record(params);
    }

    /** A fresh copy of the params for one share. */
    public static ShareParams copyOf(ShareParams params) {
        return params.copy();
    }
}
