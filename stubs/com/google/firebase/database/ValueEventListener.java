// Stand-in for Firebase Realtime Database's ValueEventListener (the SDK is not served here).
package com.google.firebase.database;

import androidx.annotation.NonNull;

/** Receives the value at a location; see FirebaseDatabase for when and on which thread. */
public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
