// Stand-in for the npm plug-in react-native-video (see README): it runs only inside real React Native,
// whose JavaScript engine is not on the JVM, so like MainReactPackage it registers no module.
package com.brentvatne.react;

import com.facebook.react.shell.MainReactPackage;

public class ReactVideoPackage extends MainReactPackage {
}
