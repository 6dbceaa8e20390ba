// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.app;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.support.v17.leanback.widget.VerticalGridView;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A title, a query field with a microphone button, and the result rows of the provider's
 * results adapter. Text changes go to onQueryTextChange, the search key to onQueryTextSubmit.
 */
public class SearchFragment extends Fragment {

    /** Supplies the result rows and hears the query. */
    public interface SearchResultProvider {
        ObjectAdapter getResultsAdapter();

        boolean onQueryTextChange(String newQuery);

        boolean onQueryTextSubmit(String query);
    }

    private final RowsList.Bridge bridge = new RowsList.Bridge();
    private SearchResultProvider provider;
    private SpeechRecognitionCallback speechRecognitionCallback;
    private CharSequence title;
    private String pendingQuery;
    private boolean pendingSubmit;

    private TextView titleView;
    private EditText queryView;
    private VerticalGridView list;
    private SpeechRecognizer recognizer;
    private boolean settingQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int pad = TitleBar.dp(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleView.setPadding(pad, pad, pad, 0);
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        root.addView(titleView);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(pad, pad, pad, pad);
        ImageButton mic = new ImageButton(context);
        mic.setImageResource(android.R.drawable.ic_btn_speak_now);
        mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecognition();
            }
        });
        bar.addView(mic);

        queryView = new EditText(context);
        queryView.setSingleLine(true);
        queryView.setTextColor(Color.WHITE);
        queryView.setHintTextColor(Color.GRAY);
        queryView.setHint(android.R.string.search_go);
        queryView.setInputType(InputType.TYPE_CLASS_TEXT);
        queryView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (provider != null && !settingQuery) {
                    provider.onQueryTextChange(s.toString());
                }
            }
        });
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                    submit(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        bar.addView(queryView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        list = RowsList.create(context, bridge);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        bridge.setAdapter(provider == null ? null : provider.getResultsAdapter());
        if (pendingQuery != null) {
            String query = pendingQuery;
            pendingQuery = null;
            applyQuery(query, pendingSubmit);
        }
        return root;
    }

    @Override
    public void onPause() {
        stopRecognizer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        stopRecognizer();
        if (list != null) {
            list.setAdapter(null);
        }
        list = null;
        queryView = null;
        titleView = null;
        super.onDestroyView();
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void setSearchResultProvider(SearchResultProvider provider) {
        this.provider = provider;
        if (list != null) {
            bridge.setAdapter(provider == null ? null : provider.getResultsAdapter());
        }
    }

    public void setOnItemViewClickedListener(BaseOnItemViewClickedListener<?> listener) {
        bridge.setListeners(listener, null);
    }

    /** With a callback set, startRecognition calls it instead of listening in-process. */
    public void setSpeechRecognitionCallback(SpeechRecognitionCallback callback) {
        speechRecognitionCallback = callback;
    }

    public Intent getRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        if (title != null) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title.toString());
        }
        return intent;
    }

    /** Takes the first result of a speech recognizer's result intent as the query. */
    public void setSearchQuery(Intent intent, boolean submit) {
        ArrayList<String> results = intent == null ? null
                : intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results != null && !results.isEmpty()) {
            applyQuery(results.get(0), submit);
        }
    }

    /**
     * Calls the speech recognition callback if set; else listens with the platform recognizer
     * when available and RECORD_AUDIO is granted; else focuses the query field.
     */
    public void startRecognition() {
        if (speechRecognitionCallback != null) {
            speechRecognitionCallback.recognizeSpeech();
            return;
        }
        Context context = getActivity();
        if (context != null && SpeechRecognizer.isRecognitionAvailable(context)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
            stopRecognizer();
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(new ResultListener());
            recognizer.startListening(getRecognizerIntent());
        } else if (queryView != null) {
            queryView.requestFocus();
        }
    }

    private void stopRecognizer() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    private void applyQuery(String query, boolean submit) {
        if (queryView == null) {
            pendingQuery = query;
            pendingSubmit = submit;
            return;
        }
        queryView.setText(query);
        queryView.setSelection(query.length());
        if (submit) {
            submit(query);
        }
    }

    private void submit(String query) {
        if (provider != null) {
            provider.onQueryTextSubmit(query);
        }
        if (list != null) {
            list.requestFocus();
        }
    }

    private final class ResultListener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results == null ? null
                    : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts != null && !texts.isEmpty()) {
                applyQuery(texts.get(0), true);
            }
            stopRecognizer();
        }

        @Override
        public void onError(int error) {
            stopRecognizer();
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
