// Stand-in for Flutter's embedding: the engine that would run the Dart app is not served here,
// so this is a plain Activity that the app's MainActivity extends.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * The body is empty; unlike Flutter's class, onCreate here attaches no engine or view.
 */
public class FlutterActivity extends Activity {}
