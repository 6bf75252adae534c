/*
 * Native-facing bridge for rewarded video. Each method first checks for the UI thread and, when
 * called from elsewhere, posts a call to itself with the same arguments and returns, so
 * RewardedVideo is only called on the UI thread. Integer flags from native code become booleans,
 * and each non-null handler id string is wrapped in a Support.HObject plus a Java callback that
 * turns its arguments back into primitives and passes them to one of the native callN_ methods
 * through Support.runInNativeThread. A null handler id gives a null callback.
 */
package alteto.support;

import alteto.bind.Support;

@SuppressWarnings("unused") // bind functions are called from native code
class bind_RewardedVideo {
    public bind_RewardedVideo() {
    }

    /**
     * Holds one untyped value; the private constructor leaves creation to code inside
     * bind_RewardedVideo.
     */
    public static class bind_Result {
        Object value = null;

        private bind_Result() {
        }
    }

    /**
     * Native entry points named after their parameter types; the first argument is the handler's
     * HObject address, and each Boolean travels as an int, 1 for true and 0 for false.
     */
    public static native void callN_BooleanVoid(String hobject_id, int arg1);
    public static native void callN_BooleanStringVoid(String hobject_id, int arg1, String arg2);
    public static native void callN_BooleanBooleanDoubleDoubleVoid(String hobject_id, int arg1, int arg2, double arg3, double arg4);
    public static native void callN_StringVoid(String hobject_id, String arg1);
    public static native void callN_StringIntegerVoid(String hobject_id, String arg1, int arg2);
    public static native void callN_Void(String hobject_id);

    /**
     * Rebuilds the arguments for RewardedVideo.load: the three __int flags become booleans and the
     * seven handler ids become callbacks.
     */
    public static void load(final int resource_id, final String url, int autoplay__int, final int periodClose, final double showCloseButtonAfterSeconds, final String idCompanionUrl, final String idCompanionHtml, final int CompanionWidth, final int CompanionHeight, int CompanionIsHtml__int, int CompanionEndCard__int, final String onProgress, final String onReady, final String onClose, final String onWarning, final String onError, final String onCompanionClick, final String onCompanionView) {
        // The posted Runnable reruns this method on the UI thread, where it skips this branch;
        // Handler.post does not wait, so a caller on another thread returns before the load
        // starts.
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    load(resource_id, url, autoplay__int, periodClose, showCloseButtonAfterSeconds, idCompanionUrl, idCompanionHtml, CompanionWidth, CompanionHeight, CompanionIsHtml__int, CompanionEndCard__int, onProgress, onReady, onClose, onWarning, onError, onCompanionClick, onCompanionView);
                }
            });

            return;
        }

        final boolean autoplay;

        // Any nonzero value means true, so 2 or -1 turn autoplay on just like 1; the two companion
        // flags below follow the same rule.
        if(autoplay__int == 0) {
            autoplay = false;
        } else {
            autoplay = true;
        }


        final boolean CompanionIsHtml;
        final boolean CompanionEndCard;

        if(CompanionIsHtml__int == 0) {
            CompanionIsHtml = false;
        } else {
            CompanionIsHtml = true;
        }

        if(CompanionEndCard__int == 0) {
            CompanionEndCard = false;
        } else {
            CompanionEndCard = true;
        }


        // The HObject is built once per load, so every later progress report goes to the same
        // native address.
        final Support.HObject onProgress_java_hobj = onProgress == null ? null : new Support.HObject(onProgress);
        final Support.Func4<Boolean, Boolean, Double, Double, Void> onProgress_java = onProgress == null ? null : new Support.Func4<Boolean, Boolean, Double, Double, Void>() {
            @Override
            public Void run(Boolean playing__obj, Boolean complete__obj, Double position__obj, Double duration__obj) {
                // Unboxing here means a null argument throws NullPointerException before anything
                // reaches native code; playing true and complete false become 1 and 0.
                final int playing = playing__obj ? 1 : 0;
                final int complete = complete__obj ? 1 : 0;
                // Copying into final locals lets the Runnable below capture the values.
                final double position = position__obj;
                final double duration = duration__obj;

                // The native call goes through runInNativeThread instead of running on the thread
                // that reported progress; the adapter then returns null.
                Support.runInNativeThread(new Runnable() {
                    @Override
                    public void run() {
                        callN_BooleanBooleanDoubleDoubleVoid(onProgress_java_hobj.address, playing, complete, position, duration);
                    }
                });
                return null;
            }
        };

        final Support.HObject onReady_java_hobj = onReady == null ? null : new Support.HObject(onReady);
        final Support.Func0<Void> onReady_java = onReady == null ? null : new Support.Func0<Void>() {
            @Override
            public Void run() {
                Support.runInNativeThread(new Runnable() {
                    @Override
                    public void run() {
                        callN_Void(onReady_java_hobj.address);
                    }
                });
                return null;
            }
        };

        final Support.HObject onClose_java_hobj = onClose == null ? null : new Support.HObject(onClose);
        final Support.Func1<Boolean, Void> onClose_java = onClose == null ? null : new Support.Func1<Boolean, Void>() {
            @Override
            public Void run(Boolean completed__obj) {
                // completed true reaches callN_BooleanVoid as 1, false as 0; a null value throws
                // while unboxing.
                final int completed = completed__obj ? 1 : 0;
                Support.runInNativeThread(new Runnable() {
                    @Override
                    public void run() {
                        callN_BooleanVoid(onClose_java_hobj.address, completed);
                    }
                });
                return null;
            }
        };

        final Support.HObject onWarning_java_hobj = onWarning == null ? null : new Support.HObject(onWarning);
        final Support.Func1<String, Void> onWarning_java = onWarning == null ? null : new Support.Func1<String, Void>() {
            @Override
            public Void run(final String filename) {
                Support.runInNativeThread(new Runnable() {
                    @Override
                    public void run() {
                        callN_StringVoid(onWarning_java_hobj.address, filename);
                    }
                });
                return null;
            }
        };

        final Support.HObject onError_java_hobj = onError == null ? null : new Support.HObject(onError);
        final Support.Func2<String, Integer, Void> onError_java = onError == null ? null : new Support.Func2<String, Integer, Void>() {
            @Override
            public Void run(final String message, Integer code__obj) {
                // The Integer code is unboxed before the thread hop, so a null code throws here.
                final int code = code__obj;
                Support.runInNativeThread(new Runnable() {
                    @Override
                    public void run() {
                        callN_StringIntegerVoid(onError_java_hobj.address, message, code);
                    }
                });
                return null;
            }
        };

        final Support.HObject onCompanionClick_java_hobj = onCompanionClick == null ? null : new Support.HObject(onCompanionClick);
        // Companion clicks use the same native signature as warnings; only the handler address
        // tells them apart.
        final Support.Func1<String, Void> onCompanionClick_java = onCompanionClick == null ? null : new Support.Func1<String, Void>() {
            @Override
            public Void run(final String url) {
                Support.runInNativeThread(new Runnable() {
                    @Override
                    public void run() {
                        callN_StringVoid(onCompanionClick_java_hobj.address, url);
                    }
                });
                return null;
            }
        };

        final Support.HObject onCompanionView_java_hobj = onCompanionView == null ? null : new Support.HObject(onCompanionView);
        // Companion views share callN_Void with onReady, told apart by their handler addresses.
        final Support.Func0<Void> onCompanionView_java = onCompanionView == null ? null : new Support.Func0<Void>() {
            @Override
            public Void run() {
                Support.runInNativeThread(new Runnable() {
                    @Override
                    public void run() {
                        callN_Void(onCompanionView_java_hobj.address);
                    }
                });
                return null;
            }
        };

        // RewardedVideo receives null for each handler whose id was null.
        RewardedVideo.load(resource_id, url, autoplay, periodClose, showCloseButtonAfterSeconds, idCompanionUrl, idCompanionHtml, CompanionWidth, CompanionHeight, CompanionIsHtml, CompanionEndCard, onProgress_java, onReady_java, onClose_java, onWarning_java, onError_java, onCompanionClick_java, onCompanionView_java);
    }

    /**
     * Like the methods below it, re-posts itself to the UI thread when needed, then passes the
     * resource id to RewardedVideo unchanged.
     */
    public static void play(final int resource_id) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    play(resource_id);
                }
            });

            return;
        }

        RewardedVideo.play(resource_id);
    }

    public static void pause(final int resource_id) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    pause(resource_id);
                }
            });

            return;
        }

        RewardedVideo.pause(resource_id);
    }

    public static void show(final int resource_id) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    show(resource_id);
                }
            });

            return;
        }

        RewardedVideo.show(resource_id);
    }

    public static void close(final int resource_id) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    close(resource_id);
                }
            });

            return;
        }

        RewardedVideo.close(resource_id);
    }

    public static void showCloseButton(final int resource_id) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    showCloseButton(resource_id);
                }
            });

            return;
        }

        RewardedVideo.showCloseButton(resource_id);
    }

    /**
     * volume is forwarded as is; any range handling belongs to RewardedVideo.
     */
    public static void setAudioVolume(final int resource_id, final double volume) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    setAudioVolume(resource_id, volume);
                }
            });

            return;
        }

        RewardedVideo.setAudioVolume(resource_id, volume);
    }

    /**
     * Takes no resource id; the image data and the result callback go straight to RewardedVideo.
     */
    public static void setupCloseIcon(final String base64ImageData, final String handlerId) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    setupCloseIcon(base64ImageData, handlerId);
                }
            });

            return;
        }

        final Support.HObject callback_java_hobj = handlerId == null ? null : new Support.HObject(handlerId);
        final Support.Func1<Boolean, Void> callback_java = handlerId == null ? null : new Support.Func1<Boolean, Void>() {
            @Override
            public Void run(final Boolean success) {
                // success true reaches native code as 1 and false as 0; a null success throws
                // while unboxing.
                final int success_int = success ? 1 : 0;
                Support.runInNativeThread(new Runnable() {
                    @Override
                    public void run() {
                        callN_BooleanVoid(callback_java_hobj.address, success_int);
                    }
                });
                return null;
            }
        };

        RewardedVideo.setupCloseIcon(base64ImageData, callback_java);
    }

    public static void destroy(final int resource_id, final String callback) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    destroy(resource_id, callback);
                }
            });

            return;
        }

        // The callback reports success as 1 or 0 together with the error message, passed to native
        // code unchanged.
        final Support.HObject callback_java_hobj = callback == null ? null : new Support.HObject(callback);
        final Support.Func2<Boolean, String, Void> callback_java = callback == null ? null : new Support.Func2<Boolean, String, Void>() {
            @Override
            public Void run(Boolean success, final String error_message) {
                final int success_int = success ? 1 : 0;
                Support.runInNativeThread(new Runnable() {
                    @Override
                    public void run() {
                        callN_BooleanStringVoid(callback_java_hobj.address, success_int, error_message);
                    }
                });
                return null;
            }
        };

        RewardedVideo.destroy(resource_id, callback_java);
    }
}
