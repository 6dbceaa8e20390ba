/*
 * A RecyclerView decoration that sets the same pixel spacing on each chosen side of every item.
 */
package fi.lanrovia.hbx.api.client.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.collect.ImmutableSet;

public class SpaceDecoration extends RecyclerView.ItemDecoration {
	private int spacing;

	private ImmutableSet<Direction> directions;

	/**
	 * Defaults to left and right spacing only.
	 */
	public SpaceDecoration(int left_right) {
		this(left_right, Direction.LEFT, Direction.RIGHT);
	}

	public SpaceDecoration(int space, Direction... directions) {
		this.spacing = space;
		// copyOf drops duplicate directions and copies the varargs array, so later changes to the
		// caller's array have no effect.
		this.directions = ImmutableSet.copyOf(directions);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		for (Direction direction : directions) {
			switch (direction) {
				case TOP:
					outRect.top = spacing;
					break;
				case BOTTOM:
					outRect.bottom = spacing;
					break;
				case LEFT:
					outRect.left = spacing;
					break;
				case RIGHT:
					outRect.right = spacing;
					break;
			}
		}
	}

	/**
	 * Takes effect on the next layout pass; this method does not request one.
	 */
	public void setSpace(int space) {
		this.spacing = space;
	}

	public enum Direction {
		TOP, BOTTOM, LEFT, RIGHT
	}
}
