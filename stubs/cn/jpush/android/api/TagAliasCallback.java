// Plain stand-in for the push service's alias callback: answers setAlias with a result code (0 = set).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
