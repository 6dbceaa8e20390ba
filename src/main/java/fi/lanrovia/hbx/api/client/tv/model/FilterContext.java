package fi.lanrovia.hbx.api.client.tv.model;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.provider.HbxMenuItem;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Parameters for filtering content.
 * <p>
 * This class provides default search parameters and a builder to easily customize the search
 * according to your needs.
 *
 */
public class FilterContext implements Serializable {

  private static final String logTag =
      FilterContext.class.getSimpleName();

  /**
   * A search context builder.
   * <p>
   * Instances of this class can be instantiated from scratch, either reverting to the default
   * settings, or directly from a {@link FilterContext} instance.
   */
  public static class Builder {

    private Builder() {
    }

    /**
     * Copies every field of the given context, so building without further changes gives a context
     * with the same values. The arrays are assigned as they are, so the builder and the context
     * refer to the same array objects.
     */
    private Builder(FilterContext ctx) {
      this.title = ctx.getTitle();
      this.profile = ctx.getProfile();
      this.providers = ctx.getProviders();
      this.categories = ctx.getCategories();
      this.order = ctx.getOrder();
      this.favoritesOnly = ctx.isFavoritesOnly();
      this.purchasedOnly = ctx.isPurchasedOnly();
      // The cast is needed because the Optional is raw and orNull() returns Object. An absent date
      // becomes null again, which the builder treats as no bound.
      this.after = (DateTime) ctx.getAfterDate().orNull();
      this.before = (DateTime) ctx.getBeforeDate().orNull();
      this.channels = ctx.getChannels();
      this.channelType = ctx.getChannelType();
      this.query = ctx.getQuery();
    }

    /**
     * These defaults are what DEFAULT_CONTEXT carries: empty title, VOD profile, no providers or
     * categories, no time window, no order, no channels, any channel type and no query.
     */
    private String title = "";
    private Profile profile = Profile.VOD;
    private String[] providers = new String[] {};
    private String[] categories = new String[] {};
    private boolean favoritesOnly = false;
    private boolean purchasedOnly = false;
    private DateTime after = null;
    private DateTime before = null;
    private String order = null;
    private List channels = ImmutableList.of();
    private ChannelType channelType = ChannelType.ANY;
    private String query = null;

    /**
     * Accept only content created after the given time.
     * @param after
     * @return
     */
    public Builder after(DateTime after) {
      this.after = after;
      return this;
    }

    /**
     * Accept only content created before the given time.
     * @param before
     * @return
     */
    public Builder before(DateTime before) {
      this.before = before;
      return this;
    }

    /**
     * Build a {@link FilterContext} instance with the current settings.
     * @return
     */
    public FilterContext build() {
      return new FilterContext(title, profile, providers, categories, favoritesOnly, purchasedOnly,
          after, before, channels, channelType, order, query);
    }

    /**
     * Filter content based on the categories' identifiers.
     * @param categories
     *        One or more identifiers of the categories that must be accepted in the search context.
     * @return
     */
    public Builder categories(String[] categories) {
      // Null is rejected with a NullPointerException. An empty array means no category filtering,
      // as hasCategories() reports.
      this.categories = Preconditions.checkNotNull(categories);
      return this;
    }

    /**
     * Set the type of channels to accept.
     * @param type
     * @return
     */
    public Builder channelType(ChannelType type) {
      this.channelType = Preconditions.checkNotNull(type);
      return this;
    }

    /**
     * Filter content based on the channels' identifiers.
     * @param collection
     *        One or more identifiers of the channels that must be accepted in the search context.
     * @return
     */
    public Builder channels(Collection collection) {
      Preconditions.checkNotNull(collection);
      // Takes a snapshot, so later changes to the collection do not reach the builder.
      // ImmutableList.copyOf also throws on null elements.
      this.channels = ImmutableList.copyOf(collection);
      return this;
    }

    /**
     * Filter content based on the channels' identifiers.
     * @param channels
     *        One or more identifiers of the channels that must be accepted in the search context.
     * @return
     */
    public Builder channels(String... channels) {
      Preconditions.checkNotNull(channels);
      this.channels = ImmutableList.copyOf(channels);
      return this;
    }

    /**
     * Set if only favorite content must be returned.
     * @param favoritesOnly
     * @return
     */
    public Builder favoritesOnly(boolean favoritesOnly) {
      this.favoritesOnly = favoritesOnly;
      return this;
    }

    /**
     * Filter content based on the providers' identifiers.
     * @param providers
     *        One or more identifiers of the providers that must be accepted in the search context.
     * @return
     */
    public Builder providers(String[] providers) {
      this.providers = Preconditions.checkNotNull(providers);
      return this;
    }

    /**
     * Set if only purchased content must be returned.
     * @param purchasedOnly
     * @return
     */
    public Builder purchasedOnly(boolean purchasedOnly) {
      this.purchasedOnly = purchasedOnly;
      return this;
    }

    /**
     * Filter content based on a generic search term.
     * @param query
     * @return
     */
    public Builder query(@Nullable String query) {
      // Unlike the other text settings, null is accepted here and means no search term.
      this.query = query;
      return this;
    }

    /**
     * Set search parameters by retrieving values from a {@link Bundle} instance.
     * @param settings
     * @return
     */
    public Builder settingsBundle(Bundle settings) {
      // A null bundle leaves the builder unchanged, and each absent key keeps its current value.
      if (settings != null) {
        if (settings.containsKey("selectedProviders")) {
          this.providers =
              HbxMenuItem.collectionStringToArrayWithOptionalPrefix(
                  settings.getString("selectedProviders"), "pv-");
        }
        if (settings.containsKey("selectedCategories")) {
          this.categories =
              HbxMenuItem.collectionStringToArrayWithOptionalPrefix(
                  settings.getString("selectedCategories"), "ct-");
        }
        if (settings.containsKey("order")) {
          this.order = settings.getString("order");
        }
        // Time window: starts "offset" hours from now and lasts "interval" hours
        if (settings.containsKey("interval") && settings.containsKey("offset")) {
          try {
            // The keys are known to exist, so the defaults apply only when a stored value is null.
            // A null interval then becomes -1 and no window is set.
            int offset = Integer.parseInt(settings.getString("offset", "0"));
            int interval = Integer.parseInt(settings.getString("interval", "-1"));
            // A zero or negative interval leaves after and before as they were. Example at 12:00
            // with offset -2 and interval 3: after is 10:00 and before is 13:00.
            if (interval > 0) {
              DateTime from = DateTime.now();
              from = offset < 0 ? from.minusHours(-offset) : from.plusHours(offset);
              DateTime till = from.plusHours(interval);
              after(from).before(till);
            }
          } catch (NumberFormatException ex) {
            Log.w(logTag, "Could not parse offset and/or interval values from settings bundle", ex);
          }
        }
      }
      return this;
    }

    /**
     * Set the name of the search context.
     * @param title
     * @return
     */
    public Builder title(String title) {
      // Null is rejected; use "" for an untitled context.
      this.title = Preconditions.checkNotNull(title);
      return this;
    }

    /**
     * Set the content profile.
     * @param profile
     * @return
     */
    public Builder type(Profile profile) {
      this.profile = Preconditions.checkNotNull(profile);
      return this;
    }

  }

  /**
   * The type of channels used to filter content.
   */
  public enum ChannelType {
    /**
     * Do not filter.
     */
    ANY,
    /**
     * Return only catch-up channels.
     */
    CATCHUP,
    /**
     * Return only RETV channels.
     */
    RETV;
  }

  /**
   * A profile used to filter content.
   */
  public enum Profile {
    /**
     * Return content from the Video on Demand catalog.
     */
    VOD,
    /**
     * Return recorded content.
     */
    RECORDING,
    /**
     * Return EPG program entries.
     */
    PROGRAM;
  }

  /**
   * A pre-built search context with the default search parameters  to start from.
   */
  public static final FilterContext DEFAULT_CONTEXT = builder().build();
  /**
   * The dates are kept as Optionals so callers can tell that a bound is absent without checking
   * for null.
   */
  private final Optional afterDate;
  private final Optional beforeDate;
  private final String[] categories;
  private final List channels;
  private final String[] providers;
  private final boolean favoritesOnly;
  private final boolean purchasedOnly;
  private final String order;
  private final Profile profile;
  private final String title;
  private final String query;
  private final ChannelType channelType;

  /**
   * Obtain a new search context builder with default values being set.
   * @return
   */
  public static Builder builder() {
    return new Builder();
  }

  private FilterContext(
       String title,
       Profile profile,
       String[] providers,
       String[] categories,
       boolean favoritesOnly,
       boolean purchasedOnly,
       DateTime afterDate,
       DateTime beforeDate,
       List channels,
       ChannelType channelType,
       String order,
       String query) {
    super();
    this.title = title;
    this.profile = profile;
    this.providers = providers;
    this.categories = categories;
    this.favoritesOnly = favoritesOnly;
    this.purchasedOnly = purchasedOnly;
    // A null date becomes an absent Optional.
    this.afterDate = Optional.fromNullable(afterDate);
    this.beforeDate = Optional.fromNullable(beforeDate);
    // The channels list is copied again, so the context never shares it with the builder.
    this.channels = ImmutableList.copyOf(channels);
    this.channelType = channelType;
    this.order = order;
    this.query = query;
  }

  /**
   * Obtain a new build pre-initialized with current search parameters.
   * @return
   */
  public Builder buildUpon() {
    // Builder setters replace values rather than changing them, so changes made through the
    // returned builder do not alter this instance.
    return new Builder(this);
  }

  /**
   * The date after which only content createad in time must be returned.
   * @return
   */
  public Optional<DateTime> getAfterDate() {
    return afterDate;
  }

  /**
   * The date before which only content createad in time must be returned.
   * @return
   */
  public Optional<DateTime> getBeforeDate() {
    return beforeDate;
  }

  /**
   * A list of content categories that must be accepted by the search filter.
   * @return
   *        An array which might also be empty if no categorization must be applied.
   * @see #hasCategories()
   */
  public String[] getCategories() {
    return categories;
  }

  /**
   * The type of channels that must be accepted by the search filter.
   * @return
   */
  public ChannelType getChannelType() {
    return channelType;
  }

  /**
   * The list of content channels that must be accepted by the search filter.
   * @return
   */
  public List getChannels() {
    return channels;
  }

  /**
   * How the content must be ordered.
   * @return
   *        A null or zero-length String if the returned content can be left unordered.
   * @see #hasOrder()
   */
  public String getOrder() {
    return order;
  }

  /**
   * The content profile.
   * @return
   */
  public Profile getProfile() {
    return profile;
  }

  /**
   * A list of content providers that must be accepted by the search filter.
   * @return
   *        An array which might also be empty if no filtering must be applied.
   * @see #hasProviders()
   */
  public String[] getProviders() {
    return providers;
  }

  @Nullable
  public String getQuery() {
    return query;
  }

  /**
   * The name of this context.
   * @return
   */
  public String getTitle() {
    return title;
  }

  /**
   * If the returned content can be classified according to its category.
   * @return
   */
  public boolean hasCategories() {
    // Null or empty both mean that no category filtering is applied.
    return categories != null && categories.length > 0;
  }

  /**
   * If the returned content must be ordered.
   * @return
   */
  public boolean hasOrder() {
    // A null or zero-length order both count as unordered.
    return !Strings.isNullOrEmpty(order);
  }

  /**
   * If the returned content can be classified according to its provider.
   * @return
   */
  public boolean hasProviders() {
    // Null or empty both mean that no provider filtering is applied.
    return providers != null && providers.length > 0;
  }

  /**
   * If only favorite content must be returned.
   * @return
   */
  public boolean isFavoritesOnly() {
    return favoritesOnly;
  }

  /**
   * If only content bought by the user must be returned, or if all content (either bought or not)
   * should be returned.
   * @return
   */
  public boolean isPurchasedOnly() {
    return purchasedOnly;
  }
}
