/*
 * Collects channel-number key presses into a string shown on an overlay, and accepts a key only if
 * the longer string still begins some known channel number. onCreate loads every channel number
 * from ChannelMediaHolder into an InputTrie. onNumberInput checks each extended string against
 * that trie, updates the text view and calls tickle. When the overlay calls onTimeout, the
 * collected digits go to every registered listener and then are cleared. onCreate must run before
 * addListener or onNumberInput, and onCreateView must run before input, because those methods
 * create the set, the trie and the text view.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ChannelNumberInputFragment extends AbstractOSDFragment {

    /**
     * Receives the whole collected digit string, not single digits, once the overlay times out.
     */
    public interface Listener {

        void onChannelSelected(String channelNumber);

    }

    /**
     * Only valid after onCreate, which creates the set. Because the set is a HashSet, adding the
     * same listener twice keeps one entry and calls it once.
     */
    public void addListener(@NonNull final Listener listener) {
        listeners.add(listener);
    }

    @Override
    protected Animation getEntranceAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
    }

    @Override
    protected Animation getExitAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    }

    @Override
    protected long getTimeout() {
        return 1000L;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listeners = new HashSet<>();
        inputDigits = "";
        trie = new InputTrie();
        // Every channel number goes into one trie. A duplicate number leaves the trie unchanged,
        // and a null number makes Preconditions.checkNotNull throw.
        for (final ChannelMedia channelMedia
                : ChannelMediaHolder.getInstance().getChannelMediaList()) {
            trie.root.insert(channelMedia.getChannelNumber());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_osd, container, false);
        numberText = (TextView) view.findViewById(R.id.text_field);
        return view;
    }

    /**
     * The argument is appended as text, so it may hold more than one digit. With channels 12 and
     * 15, "1" is accepted, "3" is then dropped because "13" begins no channel, and "5" gives "15".
     */
    public void onNumberInput(final String number) {
        String candidateInputDigits = inputDigits + number;
        // Input that cannot lead to a known channel number is ignored
        if (trie.root.contains(candidateInputDigits)) {
            inputDigits = candidateInputDigits;
            numberText.setText(inputDigits);
            tickle();
        }
    }

    @Override
    protected void onTimeout() {
        super.onTimeout();
        // If no key was accepted, nothing is sent. The digits are copied before notifying and
        // cleared afterwards, so the next key press starts a new number.
        if (inputDigits.length() > 0) {
            final String value = inputDigits;
            for (Listener listener : listeners) {
                listener.onChannelSelected(value);
            }
            inputDigits = "";
            numberText.setText(inputDigits);
        }
    }

    public void removeListener(@NonNull final Listener listener) {
        listeners.remove(listener);
    }

    private Set<Listener> listeners;
    private String inputDigits;
    private TextView numberText;
    private InputTrie trie;

    /**
     * Compressed prefix tree: each node holds a string fragment, and the fragments along a path
     * from the empty-prefix root join into the start of one or more stored numbers.
     */
    static final class InputTrie {

        static final class TrieNode {

            /**
             * Checks whether the search term is a prefix of a word stored under this node.
             */
            final boolean contains(final String searchTerm) {

                boolean answer = false;

                final int commonPrefixLength = commonPrefixLength(searchTerm);
                // A node with an empty fragment, such as the root, lets any term through. Any
                // other node needs at least one matching first character.
                if (this.prefix.length() <= 0 || (commonPrefixLength > 0)) {
                    if (commonPrefixLength < prefix.length()) {
                        if (commonPrefixLength == searchTerm.length()) {
                            answer = true;
                        }
                    } else {
                        // The common length can never exceed the fragment length, so here the
                        // whole fragment has matched.
                        Preconditions.checkState(commonPrefixLength == prefix.length());
                        if (searchTerm.length() > commonPrefixLength) {
                            final String suffixWord = searchTerm.substring(commonPrefixLength, searchTerm.length());
                            if (children != null) {
                                for (TrieNode trieNode : children) {
                                    if (trieNode.contains(suffixWord)) {
                                        answer = true;
                                        break;
                                    }
                                }
                            }
                        } else if (searchTerm.length() == commonPrefixLength) {
                            answer = true;
                        }
                    }
                }

                return answer;
            }

            /**
             * Walks down from this node, cutting away each matched fragment from the word, until
             * the word ends, must split a node, or needs a new leaf. Inserting "12" and then "15"
             * into an empty root gives root→"12", then root→"1"→{"2","5"}.
             */
            final void insert(String word) {
                TrieNode insertNode = this;
                while (true) {
                    Preconditions.checkNotNull(word);

                    int commonPrefixLength = insertNode.commonPrefixLength(word);

                    // A non-root node that shares no first character with the word ends the walk
                    // without any change.
                    if (insertNode.prefix.length() > 0 && commonPrefixLength <= 0) {
                        break;
                    } else if (commonPrefixLength < insertNode.prefix.length()) {
                        String splitPrefix = insertNode.prefix.substring(commonPrefixLength, insertNode.prefix.length());
                        String splitWord = word.substring(commonPrefixLength, word.length());

                        insertNode.prefix = insertNode.prefix.substring(0, commonPrefixLength);

                        TrieNode splitNode = new TrieNode();
                        splitNode.prefix = splitPrefix;
                        splitNode.children = insertNode.children;

                        TrieNode wordNode = new TrieNode();
                        wordNode.prefix = splitWord;

                        insertNode.children = new LinkedList<>();
                        insertNode.children.add(splitNode);
                        insertNode.children.add(wordNode);
                        break;
                    } else if (word.length() <= commonPrefixLength) {
                        break;
                    } else {
                        word = word.substring(commonPrefixLength, word.length());

                        if (insertNode.children != null) {
                            boolean insertedOrSplitted = false;

                            // Follows the first child that shares a leading character. The loop
                            // then repeats from that child with the shortened word.
                            for (TrieNode trieNode : insertNode.children) {
                                if (trieNode.commonPrefixLength(word) > 0) {
                                    // Found path for adding
                                    insertedOrSplitted = true;
                                    insertNode = trieNode;
                                    break;
                                }
                            }

                            if (insertedOrSplitted) {
                                continue;
                            }
                        }

                        //No path to follow, add new
                        TrieNode trieNode = new TrieNode();
                        trieNode.prefix = word;

                        if (insertNode.children == null) {
                            insertNode.children = new LinkedList<>();
                        }

                        insertNode.children.add(trieNode);
                        break;
                    }
                }
            }

            /**
             * Counts the leading characters this fragment shares with the argument and stops at
             * the first mismatch or at the end of the shorter string. For fragment "12", "15"
             * gives 1 and "" gives 0.
             */
            private int commonPrefixLength(final String string) {
                Preconditions.checkNotNull(string);
                int i = 0;
                while (true) {
                    if (i < prefix.length()) {
                        if (i < string.length()) {
                            if (prefix.charAt(i) != string.charAt(i)) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                    i++;
                }
                return i;
            }

            List<TrieNode> children;
            String prefix;

            public TrieNode() {
                prefix = "";
            }

        }

        TrieNode root;

        public InputTrie() {
            root = new TrieNode();
        }

    }

}
