// Stand-in for the push service's SDK (JPush), used because that SDK isn't served by any registry.
package cn.jpush.android.api;

import java.util.Set;

/** Answer of {@link JPushInterface#setAliasAndTags}: code 0 means the alias and tags were set. */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
