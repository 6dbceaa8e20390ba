package fi.lanrovia.hbx.api.client.tv.model;

import android.annotation.TargetApi;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * The wrapper class for a page.
 * <p>
 * A page helds information about the current elements, their offset within the total number of
 * available elements, plus navigation links to the first, last, previous and following pages.
 */
@TargetApi(21)
public class Page implements Comparable<Page> {

  private static final String logTag =
      Page.class.getSimpleName();

  /**
   * A missing link or a missing href gives absent. Uri.parse does not validate the text.
   */
  private static Optional linkToUri(Link link) {
    return link != null && link.getHref() != null
        ? Optional.fromNullable(Uri.parse(link.getHref()))
        : Optional.absent();
  }

  /**
   * Build a new page from the given representation.
   * @param representation
   *        A containing paging information and page elements.
   * @param transformer
   *        A function that returns the List of page elements to be inserted within the page.
   * @return
   */
  public static Page of(
       ReadableRepresentation representation,
       Function transformer) {
    Preconditions.checkNotNull(representation);
    Preconditions.checkNotNull(transformer);
    // The transformer must return a Collection, otherwise a ClassCastException is thrown. A null
    // result is treated as an empty page.
    Collection transformations = (Collection) transformer.apply(representation);
    if (transformations == null) {
      transformations = ImmutableList.of();
    }
    // The "page" property must be a map holding Integer values for number, totalElements and
    // totalPages. A missing map or key fails with a NullPointerException.
    final Map pageData = (Map) representation.getProperties().get("page");
    // The size is the number of transformed elements on this page, so it can differ from the page
    // size the server used.
    final int size = transformations.size();
    final int number = (Integer) pageData.get("number");
    final int totalElements = (Integer) pageData.get("totalElements");
    final int totalPages = (Integer) pageData.get("totalPages");
    // Any missing rel gives an absent Optional for that navigation link.
    final Link nextHref = representation.getLinkByRel("next");
    final Link previousHref = representation.getLinkByRel("previous");
    final Link firstHref = representation.getLinkByRel("first");
    final Link lastHref = representation.getLinkByRel("last");
    return new Page(
         size,
         number,
         totalElements,
         totalPages,
         transformations,
         linkToUri(nextHref),
         linkToUri(previousHref),
         linkToUri(firstHref),
         linkToUri(lastHref));
  }

  private final int size;
  private final int number;
  private final int totalElements;
  private final int totalPages;
  private final ImmutableList elements;
  private final Optional next;
  private final Optional previous;
  private final Optional first;
  private final Optional last;

  private Page(
              int size,
              int currPage,
              int totalElements,
              int totalPages,
              Collection elements,
              Optional next,
              Optional previous,
              Optional first,
              Optional last) {
    super();
    this.size = size;
    this.number = currPage;
    this.totalElements = totalElements;
    this.totalPages = totalPages;
    this.elements = ImmutableList.copyOf(elements);
    this.next = next;
    this.previous = previous;
    this.first = first;
    this.last = last;
  }

  /**
   * Pages are ordered by page number only. equals and hashCode also use only the number, so two
   * pages with the same number are equal whatever their elements.
   */
  @Override
  public int compareTo(@NonNull Page another) {
    return this.getNumber() - another.getNumber();
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (
        obj != null &&
        obj instanceof Page) {
      Page that = (Page)obj;
      result = this.getNumber() == that.getNumber();
    }
    return result;
  }
  
  /**
   * The collection of elements within the page.
   * @return
   */
  public ImmutableList getElements() {
    return this.elements;
  }
  
  /**
   * The link to the first page.
   * @return
   */
  public Optional getFirst() {
    return this.first;
  }

  /**
   * The link to the last page.
   * @return
   */
  public Optional getLast() {
    return this.last;
  }
  
  /**
   * The link to the next page.
   * @return
   */
  public Optional getNext() {
    return this.next;
  }
  
  /**
   * The sequential ID of this page.
   * @return
   */
  public int getNumber() {
    return this.number;
  }

  /**
   * The link to the previous page.
   * @return
   */
  public Optional getPrevious() {
    return this.previous;
  }

  /**
   * The number of elements within the page.
   * @return
   */
  public int getSize() {
    return this.size;
  }

  /**
   * The total number of available elements.
   * @return
   */
  public int getTotalElements() {
    return totalElements;
  }

  /**
   * The total number of available pages.
   * @return
   */
  public int getTotalPages() {
    return totalPages;
  }

  @Override
  public int hashCode() {
    // Hashes only the number, which keeps it consistent with equals.
    return Objects.hashCode(this.getNumber());
  }

  @Override
  public String toString() {
    return "Page[ number:"+ this.number +
           " size:"+ this.size +
           " totalElements:"+ this.totalElements +
           " totalPages:"+ this.totalPages +" ]";
  }
}
