// Stand-in for Chat SDK's DisposableList (the Chat SDK is not served here).
package co.chatsdk.core.utils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

/** Disposables kept together so that their owner can dispose them all at once. */
public class DisposableList {
    private final List<Disposable> disposables = new ArrayList<>();

    public synchronized void add(Disposable disposable) {
        disposables.add(disposable);
    }

    public synchronized void dispose() {
        for (Disposable d : disposables)
            d.dispose();
        disposables.clear();
    }
}
