package fi.lanrovia.hbx.api.client.tv.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;

import com.google.common.base.Preconditions;

/**
 * A link to a TV API service action.
 * <p>
 * Instances of this class hold a type, a title, a subtitle, an image and a filter context.
 */
public class TVLink implements Parcelable {

  /**
   * A builder class for {@link TVLink}s.
   */
  public static class Builder {

    /**
     * Instances are obtained only through TVLink.builder().
     */
    private Builder() {
    }

    /**
     * Defaults are a SYSTEM_INFO link with empty texts, no image and the default filter context.
     */
    private Type type = Type.SYSTEM_INFO;
    private String title = "";
    private String subtitle = "";
    @DrawableRes
    private int imageId = ID_NO_IMAGE;
    private FilterContext filterContext = FilterContext.DEFAULT_CONTEXT;


    /**
     * Build a new instance with the current settings.
     * @return
     */
    public TVLink build() {
      return new TVLink(type, title, subtitle, imageId, filterContext);
    }

    /**
     * Set the search context for the service action.
     * @param filterContext
     * @return
     */
    public Builder filterContext(FilterContext filterContext) {
      this.filterContext = Preconditions.checkNotNull(filterContext);
      return this;
    }

    /**
     * Set the resource ID of a Drawable to use as the image of the link.
     * @param imageId
     *        An application resource identifier.
     * @return
     */
    public Builder image(@DrawableRes int imageId) {
      // Negative values are rejected, including ID_NO_IMAGE, so a link gets no image only when
      // image() is never called.
      Preconditions.checkArgument(imageId >= 0);
      this.imageId = imageId;
      return this;
    }

    /**
     * Set the subtitle of the link.
     * @param subtitle
     *        A subtitle, briefly explaining the purpose of the action served by the link.
     * @return
     */
    public Builder subtitle(String subtitle) {
      this.subtitle = Preconditions.checkNotNull(subtitle);
      return this;
    }

    /**
     * Set the title of the link.
     * @param title
     *        A short title, briefly describing the purpose of the action served by the link.
     * @return
     */
    public Builder title(String title) {
      this.title = Preconditions.checkNotNull(title);
      return this;
    }

    /**
     * Set the type of the link.
     * @see TVLink.Type
     * @param type
     *        The type of the link.
     * @return
     */
    public Builder type(Type type) {
      this.type = Preconditions.checkNotNull(type);
      return this;
    }

  }

  /**
   * The type of the link.
   */
  public static enum Type {
    /**
     * The link will bring the user to the Channel categories menu.
     */
    CHANNEL_CATEGORIES,
    /**
     * The link will bring the user to the Channel grid menu.
     */
    CHANNEL_GRID,
    /**
     * The link will bring the user to the Video on Demand grid menu.
     */
    VOD_GRID,
    /**
     * The link will bring the user to the Recording grid menu.
     */
    RECORDING_GRID,
    /**
     * The link will bring the user to the Program grid menu.
     */
    PROGRAMS_GRID,
    /**
     * The link will bring the user to the Current/Next program menu.
     */
    EPG_CURRENT_NEXT,
    /**
     * The link will bring the user to the EPG program menu.
     */
    EPG_PROGRAMS,
    /**
     * The link displays system information.
     */
    SYSTEM_INFO,
    /**
     * The link will terminate the current session.
     */
    LOGOUT,
    /**
     * The link explicitly specifies a list of providers to be used for filtering content.
     */
    EXPLICIT_PROVIDERS,
    /**
     * Restart content playback.
     */
    PLAYBACK_RESTART;
  }

  /**
   * Marks a link without an image. The value is negative, so image() never accepts it.
   */
  public static final int ID_NO_IMAGE = -1;

  /**
   * Required by Parcelable to recreate instances written by writeToParcel().
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    @Override
    public TVLink createFromParcel(Parcel source) {
      return new TVLink(source);
    }

    @Override
    public TVLink[] newArray(int size) {
      return new TVLink[size];
    }
  };

  public static Builder builder() {
    return new Builder();
  }

  private final Type type;
  private final String title;
  private final String subtitle;
  @DrawableRes
  private final int imageId;
  private final FilterContext filterContext;

  /**
   * Values must be read in exactly the order writeToParcel() writes them: type, title, subtitle,
   * imageId, filterContext.
   */
  protected TVLink(Parcel source) {
    this.type = (Type)source.readSerializable();
    this.title = source.readString();
    this.subtitle = source.readString();
    this.imageId = source.readInt();
    // FilterContext travels through Java serialization, so all of its fields must stay
    // Serializable.
    this.filterContext = (FilterContext)source.readSerializable();
  }

  protected TVLink(
            Type type,
            String title,
            String subtitle,
            @DrawableRes int imageId,
            FilterContext filterContext) {
    super();
    this.type = Preconditions.checkNotNull(type);
    this.title = Preconditions.checkNotNull(title);
    this.subtitle = Preconditions.checkNotNull(subtitle);
    // The image ID is not checked here, because the builder default ID_NO_IMAGE must pass.
    this.imageId = imageId;
    this.filterContext= Preconditions.checkNotNull(filterContext);
  }

  @Override
  public int describeContents() {
    // 0 because the parcel holds no file descriptors.
    return 0;
  }

  public FilterContext getFilterContext() {
    return filterContext;
  }

  @DrawableRes
  public int getImageId() {
    return imageId;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getTitle() {
    return title;
  }

  public Type getType() {
    return type;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the reading order in the Parcel constructor.
    dest.writeSerializable(this.type);
    dest.writeString(this.title);
    dest.writeString(this.subtitle);
    dest.writeInt(this.imageId);
    dest.writeSerializable(this.filterContext);
  }
}
