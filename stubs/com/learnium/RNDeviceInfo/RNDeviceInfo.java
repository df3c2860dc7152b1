// Stand-in for the npm plug-in react-native-device-info (see README): it runs only inside real React Native,
// whose JavaScript engine is not on the JVM, so like MainReactPackage it registers no module.
package com.learnium.RNDeviceInfo;

import com.facebook.react.shell.MainReactPackage;

public class RNDeviceInfo extends MainReactPackage {
}
