/*
 * Builds the JSON request body for a HAL media query as an ordered list of term maps plus flat
 * parameters such as page, limit and view. Setters append new term maps or merge into existing
 * ones and return the filter for chaining, while toString writes the body and of reads the same
 * shape back. When built with callbacks and a representation, it also caches the back-end's option
 * names, order options, categories and providers, fetching category and provider lists through
 * async tasks when they are not inline. The name-based category setters match nothing until that
 * category cache has been filled.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.JsonHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.kled.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * MediaQueryFilter collects the query terms and simple parameters used by
 * async content tasks.
 *
 * Terms are maps with the {@link String} keys "type" and "term", and an
 * optional "logic" key. The "type" represents the type of the term and "term"
 * represents the actual value of the "type". Example: { "type": "", "term":
 * ""}
 *
 * {@link #toString()} serializes the filter as JSON: the terms under
 * "query"/"terms", followed by the simple parameters such as "limit", "page"
 * and "view".
 */
public class MediaQueryFilter {

  /**
   * Used only as the log tag in of.
   */
  private static String logTag = MediaQueryFilter.class.getSimpleName();

  public static final String
      TYPE = "type",
      TERM = "term",
      TERMS = "terms",
      LOGIC = "logic",
      QUERY = "query",
      PAGE = "page",
      LIMIT = "limit",
      VIEW = "view",
      PROFILE = "profile",
      START_INTERVAL = "start-interval",
      ORDER = "order",
      PROVIDER = "provider",
      CATEGORY = "category",
      ACCESS = "access",
      CHANNEL = "channel",
      TV = "tv",
      RADIO = "radio",
      CHANNEL_TYPE = "channel-type",
      PLAYER = "player",
      ACCESS_TERM_OPEN = "open",
      ACCESS_TERM_VOD = "vod",
      ACCESS_TERM_SERVICE = "service",
      LOGIC_SHOULD = "should",
      LOGIC_MUST = "must",
      LOGIC_MUST_NOT = "must-not";

  /**
   * Null unless set by a constructor or setQueryLink.
   */
  private Link queryLink;
  /**
   * Cached MediaCategory objects. Null until they are loaded inline or by the category task, which
   * is what hasCategories reports.
   */
  private List categories;
  private List providers;
  /**
   * Names of every option the back-end listed; setTitleTerm only adds a term when "title" is among
   * them.
   */
  private List optionNames;
  /**
   * Label/value pairs taken from the "order" option, in the order the back-end listed them.
   */
  private List orderOptions;
  /**
   * Kept so that a new category load can cancel one that is still pending.
   */
  private AsyncHALContentTask categoriesTask = null;
  private AsyncHALContentTask providersTask = null;
  /**
   * Term maps in insertion order, which is also the order they are serialized in.
   */
  private ArrayList terms = new ArrayList<>();
  /**
   * Insertion-ordered, so the parameters follow the order in which the setters were called.
   */
  private Map params;

  private AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks callbacks;
  private Context context;

  public MediaQueryFilter(Link queryLink) {
    this.params = new LinkedHashMap<>();
    this.queryLink = queryLink;
  }

  /**
   * Initialize {@link MediaQueryFilter} from provided {@link
   * ReadableRepresentation} that should contain suitable terms.
   */
  public MediaQueryFilter(@NonNull ReadableRepresentation query) {
    // Each term is copied into a mutable HashMap so later calls such as addCategoriesTerm or
    // setProfile can change it in place.
    Map queryMap = (Map)query.getValue("query");
    if (queryMap != null) {
      ArrayList<Map> reqTerms = (ArrayList<Map>)queryMap.get("terms");
      for (Map term : reqTerms) {
        HashMap<String, String> mapTerm = new HashMap<>();
        mapTerm.putAll(term);
        terms.add(mapTerm);
      }
    }
    params = new LinkedHashMap<>();
  }

  /**
   * Initialize {@link MediaQueryFilter} from the passed {@link Map}. Set
   * possible {@link ArrayList} "terms" into {@link MediaQueryFilter#terms}
   * that might exist in the {@link Map}.
   *
   * Initialize {@link MediaQueryFilter#params} with a new {@link LinkedHashMap}
   * so that the parameters will be preserved in insertion-order.
   */
  public MediaQueryFilter(Map query) {
    // A null map or one without "terms" leaves the filter with no terms. Of uses this path by
    // passing in the parsed "query" object.
    if (query != null && query.containsKey(TERMS)) {
      ArrayList<Map> requestTerms = (ArrayList<Map>)query.get(TERMS);
      for (Map term : requestTerms) {
        HashMap<String, String> mapTerm = new HashMap<>();
        mapTerm.putAll(term);
        terms.add(mapTerm);
      }
    }
    this.params = new LinkedHashMap<>();
  }

  /**
   * Initialize {@link MediaQueryFilter} with the query link and the available
   * options of the provided {@link ReadableRepresentation}.
   */
  public MediaQueryFilter(@NonNull AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks callbacks,
                          ReadableRepresentation res) {
    // The query link's rel name is read from resources through the callbacks' context.
    context = callbacks.getContext();
    this.callbacks = callbacks;
    // The link is looked up by a rel name read from string resources, so this constructor needs a
    // context from the callbacks.
    queryLink = res.getLinkByRel(context.getString(R.string.xrtv_query));
    // This also creates the params map, which this constructor does not set itself.
    getOptionsFromRR(res);
  }

  public MediaQueryFilter() {
    this.params = new LinkedHashMap<>();
  }

  /**
   * Get parameter values from initialization ReadableRepresentation and load
   * required option items to caches. Options that are not listed in the
   * ReadableRepresentation (res) are loaded from the linked option lists.
   */
  public void getOptionsFromRR(ReadableRepresentation res) {
    // Params and option names are reset here, so calling this again drops any parameters set
    // earlier.
    params = new LinkedHashMap<>();
    optionNames = new LinkedList();
    if (res != null) {
      List options = (List)res.getValue("options");
      StringBuilder sb = new StringBuilder().append("Got options");
      sb.append(options.toString());
      // Each option is a map with a "name" and, depending on the name, inline "options" or a
      // "list" rel that points to the full list.
      for (Object o : options) {
        Map m = (Map)o;
        String name = (String)m.get("name");
        optionNames.add(name);
        switch (name) {
          case "category":
            // The category list is not fully defined in the options so we must load it from the back-end
            if (!m.containsKey("options")) {
              Link categoryList = res.getLinkByRel((String)m.get("list"));
              getCategoriesData(categoryList);
            } else {
              // Inline category options are converted right away, so hasCategories is true as soon
              // as this returns.
              loadCategories((List)m.get("options"));
            }
            break;
          case "provider":
            if (!m.containsKey("options")) {
              Link providerList = res.getLinkByRel((String)m.get("list"));
              // Providers without inline options are fetched asynchronously, and hasProviders
              // stays false until the task completes.
              getProviderData(providerList);
            } else {
              // With inline options, providers come from res's embedded "xrtv:provider-option"
              // resources, not from the option map.
              loadProviders(res);
            }
            break;
          case "order":
            List<Pair<String, String>> orderList = new LinkedList();
            // Each order option becomes a (label, value) pair; for example {"label": "Newest",
            // "value": "latest"} gives the pair ("Newest", "latest").
            for (Object oj : (List)m.get("options")) {
              Map<String, String> orderOption = (Map)oj;
              Pair<String, String> orderLoadOption = new Pair<String, String>(orderOption.get("label"), orderOption.get("value"));
              orderList.add(orderLoadOption);
            }
            orderOptions = orderList;
            break;
          default:
            break;
        }
      }
    }
  }

  private void loadCategories(List jsonlist) {
    List<MediaCategory> list = new LinkedList();
    for (Object o : jsonlist) {
      Map map = (Map)o;
      list.add(new MediaCategory(map));
    }
    categories = list;
  }

  private void loadProviders(@NonNull ReadableRepresentation find) {
    List<MediaProvider> list = new LinkedList();
    List<? extends ReadableRepresentation> options = find.getResourcesByRel("xrtv:provider-option");
    for (ReadableRepresentation r : options) {
      MediaProvider provider = new MediaProvider(r);
      list.add(provider);
    }
    providers = list;
  }

  private static void checkLogic(String logic, @NonNull  String... validValues) {
    List allowed = Arrays.asList(validValues);
    // A null logic is never in the list, so it also throws here.
    if (!allowed.contains(logic)) {
      throw new IllegalStateException("Valid logic is: " + Arrays.toString(validValues));
    }
  }

  public MediaQueryFilter setPage(int page) {
    // Pages start at 1; zero or a negative page throws IllegalArgumentException.
    Preconditions.checkArgument(page > 0);
    params.put(PAGE, String.valueOf(page));
    return this;
  }

  public MediaQueryFilter setLimit(int limit) {
    params.put(LIMIT, String.valueOf(limit));
    return this;
  }

  public Link getQueryLink() {
    return queryLink;
  }

  public MediaQueryFilter setQueryLink(Link queryLink) {
    this.queryLink = queryLink;
    return this;
  }

  public MediaQueryFilter setOrderByTerm(String term) {

    // A null term adds nothing; otherwise a new order term is added even if one already exists.
    HashMap<String, String> mapTerm = new LinkedHashMap<>();
    if (term != null) {
      mapTerm.put(TYPE, ORDER);
      mapTerm.put(TERM, term);
      terms.add(mapTerm);
    }

    return this;
  }

  public String getValueForTerm(String term) {
    String val = null;
    for (Object term1 : terms) {
      Map searchTerm1 = (Map)term1;
      if (searchTerm1.containsValue(ORDER)) {
        val = (String)searchTerm1.get(TERM);
        break;
      }
    }
    return val;
  }

  public ImmutableSet setCategoryTermsByName(String[] term) {
    return setCategoryTermsByName(ImmutableSet.copyOf(term));
  }

  public ImmutableSet setCategoryTermsByName(Collection newTerms) {
    ImmutableSet.Builder<MediaCategory> builder = ImmutableSet.builder();
    // Matched names are removed as they are found, so each name selects at most one category,
    // namely the first one in cache order.
    Set remainingNewTerms = new HashSet(newTerms);
    ImmutableSet finished;
    if (categories != null) {
      Iterator categoryIterator = categories.iterator();
      while (categoryIterator.hasNext()) {
        MediaCategory category = (MediaCategory)categoryIterator.next();
        // Stops scanning categories once every requested name has been matched.
        if (remainingNewTerms.size() == 0) {
          break;
        }
        Optional<MediaCategory> foundCategory = Optional.absent();
        Optional<String> foundTerm = Optional.absent();
        Iterator termIterator = remainingNewTerms.iterator();
        while (termIterator.hasNext()) {
          String term = (String)termIterator.next();
          if (category.getName().equals(term)) {
            foundCategory = Optional.of(category);
            foundTerm = Optional.of(term);
            break;
          }
        }
        if (foundCategory.isPresent()) {
          builder.add((MediaCategory)foundCategory.get());
        }
        if (foundTerm.isPresent()) {
          remainingNewTerms.remove(foundTerm.get());
        }
      }


      // All matches go into one category term without logic. For example, with cached categories
      // [news, sport, film] and names {sport, kids}, only sport is returned and added, and "kids"
      // is ignored.
      finished = builder.build();
      if (finished.size() > 0) {
        addCategoriesTerm(finished);
      }
    } else {
      // With no category cache, the result is empty and no term is added.
      finished = builder.build();
    }
    return finished;
  }

  public boolean setCategoryTermByName(String category) {
    if (categories != null) {
      List<MediaCategory> categories = this.categories;
      Iterator iterator = categories.iterator();
      while (iterator.hasNext()) {
        MediaCategory c = (MediaCategory)iterator.next();
        if (c.getName().equals(category)) {
          // Only the first category with that name is added; the return value reports whether one
          // was found.
          addCategoriesTerm(Collections.singletonList((MediaCategory)c));
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Add a boolean query term with the given logic if the term is present.
   *
   * @see MediaQueryFilter#addTerm(Term, Logic)
   */
  public MediaQueryFilter addTerm(Optional<? extends Term> term, Logic logic) {
    return term.isPresent() ? addTerm(term.get(), logic) : this;
  }

  public MediaQueryFilter addTerm(Term term, Logic logic) {
    if (term == null) return this;

    Preconditions.checkNotNull(term.getTerm());
    // Guava's ImmutableMap rejects null values, so a null type or logic also fails here. The map
    // cannot be changed afterwards.
    Map<String, String> map = ImmutableMap.of(TYPE, term.getType(), TERM, term.getTerm(), LOGIC, logic.getLogic());
    terms.add(map);

    return this;
  }

  public MediaQueryFilter addTerm(Optional<? extends Term> term) {
    return term.isPresent() ? this.addTerm(term.get()) : this;
  }

  public MediaQueryFilter addTerm(Term term) {
    if (term == null)
      return this;

    Preconditions.checkNotNull(term.getTerm());
    // The term is stored without a logic key.
    Map<String, String> map = ImmutableMap.of("type", term.getType(), "term", term.getTerm());
    terms.add(map);

    return this;
  }

  /**
   * Add categories as a single query term to this data filter instance. The
   * method will add the categories as a String made from IDs of passed category
   * objects. Separate the IDs with whitespace.
   *
   */
  public MediaQueryFilter addCategoriesTerm(Collection categories) {
    // With no logic, this merges only into existing category terms that have no logic either.
    this.addCategoriesTerm(categories, null);
    return this;
  }

  public MediaQueryFilter addCategoriesTerm(Collection categories, Logic logic) {
    if (categories != null && categories.size() != 0) {
      Map foundCategoryTermTerm = null;
      String categoryTerm = "";

      // Generate category term
      for (Object category : categories) {
        MediaCategory mediaCategory = (MediaCategory)category;
        if (categoryTerm.isEmpty()) {
          // Datalist terms are joined with single spaces; categories with terms "a" and "b" give
          // "a b".
          categoryTerm = mediaCategory.getDatalistTerm();
        } else {
          categoryTerm = categoryTerm.concat(" ").concat(mediaCategory.getDatalistTerm());
        }
      }

      // try to find existing category term
      for (Object term1 : terms) {
        Map searchTerm = (Map)term1;
        // An existing category term is reused only when its logic is the same as the one
        // requested, with null matching a term that has no logic. The loop does not stop at the
        // first match, so every matching term gets the new ids appended: "x" becomes "x a b".
        if (searchTerm.get(TYPE).equals(CATEGORY) && Objects.equal(searchTerm.get(LOGIC), logic == null ? null : logic.getLogic())) {
          searchTerm.put(TERM, ((String)searchTerm.get(TERM)).concat(" ").concat(categoryTerm));
          foundCategoryTermTerm = searchTerm;
        }
      }

      // Add if not found
      if (foundCategoryTermTerm == null) {
        // create new category term
        foundCategoryTermTerm = new LinkedHashMap();
        foundCategoryTermTerm.put(TYPE, CATEGORY);
        foundCategoryTermTerm.put(TERM, categoryTerm);
        terms.add(foundCategoryTermTerm);
      }

      if (null != logic) {
        // Applied to the term that was found or created, so a new term gets its logic here.
        foundCategoryTermTerm.put(LOGIC, logic.getLogic());
      }

    }
    return this;
  }

  public MediaQueryFilter addProvidersTerm(Collection providers) {
    // A null or empty collection adds nothing. Otherwise a new provider term is always added and
    // never merged with an existing one.
    if (providers != null && providers.size() != 0) {
      String providerTerm = "";
      Map existingProviderTerm = new LinkedHashMap();
      if (providers != null) {

        // Generate provider term
        for (Object mediaProvider1 : providers) {
          MediaProvider mediaProvider = (MediaProvider)mediaProvider1;
          if (providerTerm.isEmpty()) {
            providerTerm = mediaProvider.getDatalistTerm();
          } else {
            providerTerm = providerTerm.concat(" ").concat(mediaProvider.getDatalistTerm());
          }
        }

        // Add new provider term
        existingProviderTerm.put(TYPE, PROVIDER);
        existingProviderTerm.put(TERM, providerTerm);
        terms.add(existingProviderTerm);

      }
    }
    return this;
  }

  /**
   * Set the view expected from the response payload.
   *
   * @param view Desired response view level
   */
  public MediaQueryFilter setView(MediaView view) {
    String viewName;
    // The enum is mapped to the lowercase names that are sent; a null view throws
    // NullPointerException from the switch.
    switch (view) {
      case FULL:
        viewName = "full";
        break;
      case PARTIAL:
        viewName = "partial";
        break;
      case EXTENDED:
        viewName = "extended";
        break;
      case LINK:
        viewName = "link";
        break;
      default:
        viewName = "";
    }
    params.put("view", viewName);
    return this;
  }

  public MediaQueryFilter setPlayerTerm(@NonNull  String playerStringTerm, String logic) {
    // Player terms accept only the "should" logic.
    checkLogic(logic, LOGIC_SHOULD);
    LinkedHashMap<String, String> mapTerm = new LinkedHashMap<>();
    mapTerm.put(TYPE, PLAYER);
    mapTerm.put(TERM, playerStringTerm);
    mapTerm.put(LOGIC, logic);
    terms.add(mapTerm);
    return this;
  }

  public MediaQueryFilter setChannelTypeTerm(@NonNull String channelTypeTerm, String logic) {
    // Channel-type terms accept only "must" or "must-not".
    checkLogic(logic, LOGIC_MUST, LOGIC_MUST_NOT);
    LinkedHashMap<String, String> mapTerm = new LinkedHashMap<>();

    mapTerm.put(TYPE, CHANNEL_TYPE);
    mapTerm.put(TERM, channelTypeTerm);
    mapTerm.put(LOGIC, logic);
    terms.add(mapTerm);
    return this;
  }

  public MediaQueryFilter setTimeInterval(DateTime start, DateTime end) {
    HashMap<String, String> mapTerm = new LinkedHashMap<>();
    if (start != null && end != null) {
      mapTerm.put(TYPE, START_INTERVAL);
      // The term is the start and end instants in epoch milliseconds, joined by a slash:
      // "1000/2000".
      mapTerm.put(TERM, String.valueOf(start.getMillis()).concat("/").concat(String.valueOf(end.getMillis())));
    }
    terms.add(mapTerm);
    return this;
  }


  public MediaQueryFilter setTimeInterval(long timestamp, long timestamp2) {
    HashMap<String, String> mapTerm = new LinkedHashMap<>();
    // The start may be zero but the end must be positive for the interval to be filled in.
    if (0 <= timestamp && 0 < timestamp2) {
      mapTerm.put(TYPE, START_INTERVAL);
      mapTerm.put(TERM, String.valueOf(timestamp).concat("/").concat(String.valueOf(timestamp2)));
    }
    terms.add(mapTerm);
    return this;
  }

  public MediaQueryFilter setProfile(MediaProfileTerm term) {
    Map<String, String> mapTerm = null;
    // Every existing profile term has its value replaced; a new one is added only when there is
    // none.
    for (Object term1 : terms) {
      Map searchTerm1 = (Map)term1;
      if (searchTerm1.get(TYPE).equals(PROFILE)) {
        mapTerm = (Map<String, String>)searchTerm1;
        mapTerm.put(TERM, term.getTerm());
      }
    }
    if (mapTerm == null) {
      mapTerm = new LinkedHashMap<>();
      mapTerm.put(TYPE, PROFILE);
      mapTerm.put(TERM, term.getTerm());
      terms.add(mapTerm);
    }
    return this;
  }

  public MediaQueryFilter addProfile(MediaProfileTerm term) {
    Map<String, String> mapTerm = null;
    String currentTerm = "";
    for (Object term1 : terms) {
      Map searchTerm1 = (Map)term1;
      if (searchTerm1.get(TYPE).equals(PROFILE)) {
        mapTerm = (Map<String, String>)searchTerm1;
        // Only the first profile term is extended, keeping the existing value and adding a space
        // before the new one: "a" plus "b" gives "a b".
        currentTerm = (String)searchTerm1.get(TERM) + " ";
        break;
      }
    }
    if (mapTerm == null) {
      mapTerm = new LinkedHashMap<>();
      mapTerm.put(TYPE, PROFILE);
      terms.add(mapTerm);
    }
    // A new profile term starts from the empty string, so it holds only the new value.
    mapTerm.put(TERM, currentTerm + term.getTerm());
    return this;
  }

  public void setChannelObjectsTerm(@NonNull List<ChannelMedia> channels) {
    LinkedHashMap<String, String> mapTerm = new LinkedHashMap<>();
    String channelList = "";

    // Generate channel term list
    for (Object mediaProvider : channels) {
      ChannelMedia mediaChannel = (ChannelMedia)mediaProvider;
      if (channelList.isEmpty()) {
        // Channel terms are joined with spaces, and a new channel term is added on every call. An
        // empty list adds a term with an empty value.
        channelList = mediaChannel.getChannelTerm();
      } else {
        channelList = channelList.concat(" ").concat(mediaChannel.getChannelTerm());
      }
    }

    // Add new channel term
    mapTerm.put(TYPE, CHANNEL);
    mapTerm.put(TERM, channelList);
    terms.add(mapTerm);
  }

  public void setChannelStringsTerm(@NonNull List<String> channels) {
    LinkedHashMap<String, String> mapTerm = new LinkedHashMap<>();
    String channelList = "";

    // Generate channel term list
    for (String channel : channels) {
      if (channelList.isEmpty()) {
        channelList = channel;
      } else {
        channelList = channelList.concat(" ").concat(channel);
      }
    }

    // Add new channel term
    mapTerm.put(TYPE, CHANNEL);
    mapTerm.put(TERM, channelList);
    terms.add(mapTerm);
  }

  /**
   * Matching is by type only, and the first match wins.
   */
  public boolean hasTerm(String termType) {
    for (Object term : terms) {
      Map searchTerm = (Map)term;
      if (searchTerm.get(TYPE).equals(termType)) {
        return true;
      }
    }
    return false;
  }

  public String getTerm(String termType) {
    for (Object term1 : terms) {
      Map searchTerm = (Map)term1;
      if (((String)searchTerm.get(TYPE)).equals(termType)) {
        // Returns the value of the first term of that type, or null when none exists.
        return (String)searchTerm.get(TERM);
      }
    }
    return null;
  }

  public void setAccessTerm(@NonNull String termString, String logic) {
    // Access terms accept only "should" or "must-not".
    checkLogic(logic, LOGIC_SHOULD, LOGIC_MUST_NOT);
    LinkedHashMap mapTerm = new LinkedHashMap();
    mapTerm.put(TYPE, ACCESS);
    mapTerm.put(TERM, termString);
    mapTerm.put(LOGIC, logic);
    terms.add(mapTerm);
  }

  public boolean hasTerms() {
    return !terms.isEmpty();
  }

  public void getCategoriesData(Link categoryOptionsLink) {
    if (categoriesTask != null) {
      // Any earlier load that has not finished is cancelled so that an older response cannot
      // overwrite the newer one.
      categoriesTask.cancel(true);
    }
    categoriesTask = new AsyncHALContentTask(callbacks, R.id.async_task_load_category_options) {
      @Override
      protected final void onPostExecute(Void v) {
        // The categories are replaced only when a response with media items arrived; otherwise the
        // earlier cache remains.
        if (mTaskRR != null) {
          List<? extends ReadableRepresentation> options = mTaskRR.getResourcesByRel(mContext.getString(R.string.xrtv_media_item));
          if (options != null) {
            List<MediaCategory> list = new LinkedList();
            for (ReadableRepresentation r : options) {
              MediaCategory category = new MediaCategory(r);
              list.add(category);
            }
            categories = list;
          }
        }
        super.onPostExecute(v);
      }
    };
    // Appends with "&", so the link's href is expected to already contain a query string. The
    // limit raises the number of options fetched to 300.
    categoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryOptionsLink.getHref().concat("&limit=300"));
  }

  public void getProviderData(Link providerOptionsLink) {
    if (providersTask != null) {
      providersTask.cancel(true);
    }
    providersTask = new AsyncHALContentTask(callbacks, R.id.async_task_load_provider_options) {
      @Override
      protected final void onPostExecute(Void v) {
        // The providers stay as they were when the response carries nothing.
        if (mTaskRR != null) {
          loadProviders(mTaskRR);
        }
        super.onPostExecute(v);
      }
    };
    // Like the category load, but it also requests the full view so that MediaProvider can be
    // built from each embedded provider option.
    providersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, providerOptionsLink.getHref().concat("&limit=300").concat("&view=full"));
  }

  public boolean hasCategories() {
    return categories != null;
  }

  public boolean hasProviders() {
    return providers != null;
  }

  /**
   * Each preset filter below adds its own term, then the program profile, a limit of 300 and the
   * full view. Calling a preset twice adds a second term of its own type, while the profile is
   * appended into the existing profile term.
   */
  public void setIntervalFilter(long timestamp, long timestamp2) {
    setTimeInterval(timestamp, timestamp2);
    addProfile(MediaProfileTerm.PROGRAM);
    setLimit(300);
    setView(MediaView.FULL);
  }

  public void setDayFilter(DateTime date) {
    // Covers the whole day: from the start of date's day to the start of the next day, in date's
    // time zone.
    DateTime end = date.plusDays(1);
    setTimeInterval(date.withTimeAtStartOfDay().getMillis(),
            end.withTimeAtStartOfDay().getMillis());
    addProfile(MediaProfileTerm.PROGRAM);
    setLimit(300);
    setView(MediaView.FULL);
  }

  public void setTodayFilter() {
    DateTime start = new DateTime();
    DateTime end = start.plusDays(1);
    // The interval runs from the start of today to the start of tomorrow, in the default time
    // zone.
    setTimeInterval(start.withTimeAtStartOfDay().getMillis(),
            end.withTimeAtStartOfDay().getMillis());
    addProfile(MediaProfileTerm.PROGRAM);
    setLimit(300);
    setView(MediaView.FULL);
  }

  public void setTwoWeekFilter() {
    DateTime start = new DateTime();
    DateTime end = new DateTime();
    end = end.plusDays(14); // TWO Week
    // The end is 15 days ahead and then truncated to the start of its day, so the interval covers
    // today plus the next 14 full days.
    end = end.plusDays(1);
    setTimeInterval(
            start.withTimeAtStartOfDay().getMillis(),
            end.withTimeAtStartOfDay().getMillis()
    );
    addProfile(MediaProfileTerm.PROGRAM);
    setLimit(300);
    setView(MediaView.FULL);
  }

  public void setChannelObjectListFilter(List selectedChannels) {
    setChannelObjectsTerm(selectedChannels);
    addProfile(MediaProfileTerm.PROGRAM);
    setLimit(300);
    setView(MediaView.FULL);
  }

  public void setChannelStringListFilter(List selectedChannels) {
    setChannelStringsTerm(selectedChannels);
    addProfile(MediaProfileTerm.PROGRAM);
    setLimit(300);
    setView(MediaView.FULL);
  }

  /**
   * Add a title term only if the back-end listed "title" among its options.
   */
  public void setTitleTerm(@NonNull String termString, String logic) {
    // The logic is checked before the option test, so an invalid logic throws even when no term
    // would be added.
    checkLogic(logic, LOGIC_SHOULD);
    boolean contains = false;
    if (optionNames != null) {
      for (Object option : optionNames) {
        if ("title".equals((String)option)) {
          contains = true;
          break;
        }
      }
    }
    if (contains) {
      LinkedHashMap mapTerm = new LinkedHashMap();
      mapTerm.put(TYPE, "title");
      mapTerm.put(TERM, termString);
      mapTerm.put(LOGIC, logic);
      terms.add(mapTerm);
    }
  }

  @Override
  public String toString() {
    Map root = new LinkedHashMap();
    Map queryMap = new HashMap();
    // The body has the shape {"query": {"terms": [...]}, "limit": "300", "view": "full"}, with the
    // params after "query" in the order they were set.
    queryMap.put(TERMS, terms);
    root.put(QUERY, queryMap);
    root.putAll(params);
    ObjectMapper mapper = JsonHelper.getObjectMapper();
    String result = null;
    try {
      result = mapper.writeValueAsString(root);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }

    return result;
  }


  /**
   * Ignores this instance's state and returns a new filter. Because the parsed JSON is a HashMap,
   * the params may come back in a different order than they were written.
   */
  public MediaQueryFilter of(String json) {
    try {
      ObjectMapper mapper = new ObjectMapper();
      HashMap<String, Object> result = mapper.readValue(json, HashMap.class);
      Log.v(logTag, result.toString());
      // The terms come from "query" and the other keys are the params, as toString writes them.
      MediaQueryFilter filter = new MediaQueryFilter((Map) result.remove(QUERY));
      // Every remaining top-level key becomes a param, with its parsed value kept as it is.
      filter.params.putAll(result);
      return filter;
    } catch (IOException e) {

        Log.w(logTag, e.getMessage(), e.getCause());

    }
    // Unparseable input yields a filter with no terms and no params.
    return new MediaQueryFilter();
  }

  public enum MediaView {
    EXTENDED,
    FULL,
    PARTIAL,
    LINK
  }

}
