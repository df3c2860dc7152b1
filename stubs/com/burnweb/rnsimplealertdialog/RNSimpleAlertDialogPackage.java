// Stand-in for the npm plug-in react-native-simple-alert-dialog (see README): it runs only inside real React Native,
// whose JavaScript engine is not on the JVM, so like MainReactPackage it registers no module.
package com.burnweb.rnsimplealertdialog;

import android.app.Activity;

import com.facebook.react.shell.MainReactPackage;

public class RNSimpleAlertDialogPackage extends MainReactPackage {
    public RNSimpleAlertDialogPackage(Activity activity) {
    }
}
