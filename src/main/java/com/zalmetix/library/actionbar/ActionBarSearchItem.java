/*
 * Drives a search through the core from an action bar text field and button. The running Search
 * lives in a static field shared by all instances, so a newly built view can show a search that is
 * already running. The button cancels when that search is running and otherwise starts a new one
 * with the field's text. Search state comes back through a listener, and SearchStateHandler posts
 * its view changes through a Handler made in the constructor.
 */
package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Search;
import com.zalmetix.library.R;

public class ActionBarSearchItem extends ActionBarItem {

  /**
   * Static: every instance and view reads and replaces the same running search.
   */
  public static Search activeSearch;
  private View view;
  private CoreInterfaceable core;
  private ImageView searchButton;
  private ImageView clearButton;

  public interface OnSearchCancelListener {
    void onSearchCancel();
  }

  public interface OnSearchRequestListener {
    void onSearchRequested();
  }

  private EditText searchField;
  private OnSearchCancelListener cancelListener;
  private OnSearchRequestListener searchRequestListener;
  private Search.SearchStateListenable searchStateListener;
  /**
   * The no-argument Handler binds to the constructing thread's Looper, so construct on a thread
   * that has one; posted runnables run on that thread.
   */
  private Handler handler;
  /**
   * Passed to each Search along with the term typed by the user.
   */
  private String query;

  public ActionBarSearchItem(CoreInterfaceable core, String query) {
    this.core = core;
    handler = new Handler();
    this.query = query;
  }

  private void hideKeyboard(View v) {
    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  @Override public View createView(Activity context, ViewGroup container) {
    if (view != null)
      return view;

    view = context.getLayoutInflater().inflate(R.layout.component_actionbar_searchview, container, false);
    view.setTag(this);

    searchField = (EditText)view.findViewById(R.id.browseFilter);
    searchButton = (ImageView)view.findViewById(R.id.browseFilterButton);
    clearButton = (ImageView)view.findViewById(R.id.clearSearch);
    leftSeparator = view.findViewById(R.id.seperatorLeft);
    rightSeparator = view.findViewById(R.id.seperatorRight);

    // Needs setSearchStateListener to have been called first, or this call has no listener to
    // invoke.
    if (activeSearch != null) { // reflect a search that is still running on the new view
      searchStateListener.onSearchStart();
    }

    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Cancel path: notify the cancel listener, then cancel. Otherwise start with the field
        // text, then notify the request listener.
        if (activeSearch != null && activeSearch.isRunning()) {
          if (cancelListener != null) {
            cancelListener.onSearchCancel();
          }

          activeSearch.cancel();
        } else {
          startSearch(searchField.getText().toString());

          if (searchRequestListener != null)
            searchRequestListener.onSearchRequested();
        }

      }
    });

    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        searchField.setText("");
      }
    });

    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard search action starts a search without notifying the request listener;
        // returning true marks the action as handled, and false leaves other actions to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          startSearch(searchField.getText().toString());
          return true;
        }

        return false;
      }
    });

    searchField.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        // E.g. after the clear button sets "", the length is 0 and the button hides itself.
        clearButton.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
      }
    });

    searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        // b is false when focus is lost; only then is the keyboard hidden.
        if (!b) {
          hideKeyboard(view);
        }
      }
    });

    return view;
  }

  /**
   * Each callback posts its view changes to the handler, so they run on the handler's thread
   * whatever thread calls them.
   */
  public class SearchStateHandler implements Search.SearchStateListenable {
    @Override
    public void onSearchStart() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // While a search runs the field is locked and the button shows the cancel icon, matching
          // the cancel path of the click listener.
          searchField.setEnabled(false);
          searchButton.setImageResource(R.drawable.ic_menu_close_clear_cancel);
        }
      });
    }

    @Override
    public void onSearchFinished() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            searchField.setEnabled(true);
            searchButton.setImageResource(R.drawable.ic_menu_search);
            // Clearing the shared search makes the next button click start a new search instead of
            // cancelling.
            activeSearch = null;
          } catch (Exception e) {
            Log.e(e);
          }
        }
      });
    }
  }

  /**
   * Returns null when no search is active.
   */
  public String getSearchJson() {
    String json = null;

    if (activeSearch != null) {
      json = activeSearch.getSearchJSON();
    }

    return json;
  }

  /**
   * Also attaches the listener to a search that is already active; new searches get it through
   * their constructor in startSearch.
   */
  public void setSearchStateListener(Search.SearchStateListenable searchStateHandler) {
    searchStateListener = searchStateHandler;

    if (activeSearch != null) {
      activeSearch.addSearchStateListener(searchStateListener);
    }
  }

  public void setSearchRequestListener(OnSearchRequestListener searchRequestListener) {
    this.searchRequestListener = searchRequestListener;
  }

  public void setCancelListener(OnSearchCancelListener cancelListener) {
    this.cancelListener = cancelListener;
  }

  /**
   * If the Search constructor throws, the old activeSearch is kept; if start() throws, the new
   * search is already stored. Either way the exception is only logged.
   */
  public void startSearch(String searchTerm) {
    try {
      activeSearch = new Search(core, searchTerm, query, searchStateListener);
      activeSearch.start();
    } catch (CoreMissingException e) {
      Log.e(e);
    }
  }

  @Override public View getView() {
    return view;
  }
}
