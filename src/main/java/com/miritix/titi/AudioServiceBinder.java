// SKELETON
package com.miritix.titi;
import java.lang.ref.WeakReference;
public class AudioServiceBinder<T> extends android.os.Binder { public final WeakReference<T> serviceReference; public AudioServiceBinder(T s){serviceReference=new WeakReference<>(s);} }
