// Stand-in for the npm plug-in react-native-sqlite-storage (see README): it runs only inside real React Native,
// whose JavaScript engine is not on the JVM, so like MainReactPackage it registers no module.
package org.pgsqlite;

import android.app.Activity;

import com.facebook.react.shell.MainReactPackage;

public class SQLitePluginPackage extends MainReactPackage {
    public SQLitePluginPackage(Activity activity) {
    }
}
