/* Stand-in for libopencv_java3, which JNILib loads before the native face engine/renderer: the engine stand-in needs nothing from it. */
