package com.valrivio.mimas

import io.flutter.embedding.android.FlutterActivity

/**
 * The app's activity: every widget's tap opens it, with the home_widget launch action and a
 * mimas://weekrecord link for the Flutter side.
 */
class MainActivity : FlutterActivity()
