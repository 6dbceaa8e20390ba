// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

/** Lets the app start speech recognition itself (SearchFragment.startRecognition calls it). */
public interface SpeechRecognitionCallback {
    void recognizeSpeech();
}
