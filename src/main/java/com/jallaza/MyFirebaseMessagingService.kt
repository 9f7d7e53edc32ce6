/*
 * Receives each refreshed push token, saves it under push_token in the jallaza preferences and
 * publishes it to observers.
 */
package com.jallaza

import androidx.lifecycle.MutableLiveData

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    getSharedPreferences("jallaza", MODE_PRIVATE).edit().putString("push_token", token).apply()
    // postValue may be called off the main thread; observers get the latest value only once the
    // main looper runs.
    pushNotificationToken.postValue(token)
  }

  companion object {
    val pushNotificationToken = MutableLiveData<String>()
  }
}
