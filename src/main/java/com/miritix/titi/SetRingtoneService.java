// SKELETON
package com.miritix.titi;
public class SetRingtoneService extends android.app.IntentService { public SetRingtoneService(){super("x");} protected void onHandleIntent(android.content.Intent i){} }
