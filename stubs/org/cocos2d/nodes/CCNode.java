// Stand-in for the cocos2d-android engine (org.cocos2d): the scene-graph node (tree, geometry,
// timers and actions). It draws nothing.
package org.cocos2d.nodes;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2d.actions.CCActionManager;
import org.cocos2d.actions.CCScheduler;
import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCNode {
	protected CGPoint position_ = CGPoint.zero();
	protected CGPoint anchorPoint_ = CGPoint.make(0.5f, 0.5f);
	protected CGPoint anchorPointInPixels_ = CGPoint.zero();
	protected CGSize contentSize_ = CGSize.make(0, 0);
	/** Layers and scenes place their origin, not their anchor, at the position. */
	protected boolean relativeAnchorPoint_ = true;
	protected float scaleX_ = 1, scaleY_ = 1, rotation_;
	protected boolean visible_ = true, isRunning_;
	protected int zOrder_, tag_ = -1;
	protected CCNode parent_;
	protected final ArrayList<CCNode> children_ = new ArrayList<CCNode>();

	// Tree

	public CCNode addChild(CCNode child) {
		return addChild(child, child.zOrder_, child.tag_);
	}

	public CCNode addChild(CCNode child, int z) {
		return addChild(child, z, child.tag_);
	}

	/**
	 * Unlike cocos2d, which asserts that the child has no parent yet, this stub skips that check,
	 * so a child added to a second parent also stays in the first parent's child list.
	 */
	public CCNode addChild(CCNode child, int z, int tag) {
		child.tag_ = tag;
		insertChild(child, z);
		child.parent_ = this;
		if (isRunning_) {
			child.onEnter();
		}
		return this;
	}

	private void insertChild(CCNode child, int z) {
		int i = 0;
		while (i < children_.size() && children_.get(i).zOrder_ <= z) {
			i++;
		}
		child.zOrder_ = z;
		children_.add(i, child);
	}

	public void reorderChild(CCNode child, int z) {
		if (children_.remove(child)) {
			insertChild(child, z);
		}
	}

	public void removeChild(CCNode child, boolean cleanup) {
		if (child == null || !children_.contains(child)) {
			return;
		}
		if (isRunning_) {
			child.onExit();
		}
		if (cleanup) {
			child.cleanup();
		}
		child.parent_ = null;
		children_.remove(child);
	}

	public void removeChildByTag(int tag, boolean cleanup) {
		removeChild(getChildByTag(tag), cleanup);
	}

	public void removeAllChildren(boolean cleanup) {
		for (CCNode child : new ArrayList<CCNode>(children_)) {
			removeChild(child, cleanup);
		}
	}

	public void removeFromParentAndCleanup(boolean cleanup) {
		if (parent_ != null) {
			parent_.removeChild(this, cleanup);
		}
	}

	public CCNode getChildByTag(int tag) {
		for (CCNode child : children_) {
			if (child.tag_ == tag) {
				return child;
			}
		}
		return null;
	}

	/** Children in drawing order (ascending z). */
	public List<CCNode> getChildren() {
		return children_;
	}

	public CCNode getParent() {
		return parent_;
	}

	public void onEnter() {
		for (CCNode child : new ArrayList<CCNode>(children_)) {
			child.onEnter();
		}
		CCScheduler.sharedScheduler().resume(this);
		CCActionManager.sharedManager().resume(this);
		isRunning_ = true;
	}

	public void onExit() {
		CCScheduler.sharedScheduler().pause(this);
		CCActionManager.sharedManager().pause(this);
		isRunning_ = false;
		for (CCNode child : new ArrayList<CCNode>(children_)) {
			child.onExit();
		}
	}

	/** Stops this node's actions and timers, and those of its children. */
	public void cleanup() {
		stopAllActions();
		CCScheduler.sharedScheduler().unscheduleAll(this);
		for (CCNode child : new ArrayList<CCNode>(children_)) {
			child.cleanup();
		}
	}

	// Time

	/** Calls the public method named selector, taking a float (the elapsed seconds), every interval. */
	public void schedule(String selector, float interval) {
		CCScheduler.sharedScheduler().schedule(selector, this, interval, !isRunning_);
	}

	public CCAction runAction(CCAction action) {
		CCActionManager.sharedManager().addAction(action, this, !isRunning_);
		return action;
	}

	public void stopAllActions() {
		CCActionManager.sharedManager().removeAllActions(this);
	}

	public int numberOfRunningActions() {
		return CCActionManager.sharedManager().numberOfRunningActions(this);
	}

	// Geometry

	public CGPoint getPosition() {
		return CGPoint.make(position_.x, position_.y);
	}

	public void setPosition(CGPoint p) {
		position_.x = p.x;
		position_.y = p.y;
	}

	public void setPosition(float x, float y) {
		position_.x = x;
		position_.y = y;
	}

	public CGPoint getAnchorPoint() {
		return CGPoint.make(anchorPoint_.x, anchorPoint_.y);
	}

	public void setAnchorPoint(CGPoint p) {
		setAnchorPoint(p.x, p.y);
	}

	public void setAnchorPoint(float x, float y) {
		anchorPoint_.x = x;
		anchorPoint_.y = y;
		updateAnchorPointInPixels();
	}

	public CGSize getContentSize() {
		return CGSize.make(contentSize_.width, contentSize_.height);
	}

	public void setContentSize(float w, float h) {
		contentSize_.width = w;
		contentSize_.height = h;
		updateAnchorPointInPixels();
	}

	private void updateAnchorPointInPixels() {
		anchorPointInPixels_.x = contentSize_.width * anchorPoint_.x;
		anchorPointInPixels_.y = contentSize_.height * anchorPoint_.y;
	}

	public float getScale() {
		// This stub returns scaleX_ even when the two scales differ, whereas cocos2d asserts that
		// they are equal.
		return scaleX_;
	}

	public void setScale(float s) {
		scaleX_ = scaleY_ = s;
	}

	public float getScaleX() {
		return scaleX_;
	}

	public float getScaleY() {
		return scaleY_;
	}

	public void setScaleX(float s) {
		scaleX_ = s;
	}

	public void setScaleY(float s) {
		scaleY_ = s;
	}

	public float getRotation() {
		return rotation_;
	}

	/** Degrees, clockwise. */
	public void setRotation(float degrees) {
		rotation_ = degrees;
	}

	public boolean getVisible() {
		return visible_;
	}

	public void setVisible(boolean v) {
		visible_ = v;
	}

	public void setTag(int tag) {
		tag_ = tag;
	}

	/** World (GL) point into this node's space: undoes each ancestor's placement from the top down. */
	public CGPoint convertToNodeSpace(float x, float y) {
		CGPoint p = parent_ != null ? parent_.convertToNodeSpace(x, y) : CGPoint.make(x, y);
		float ax = anchorPointInPixels_.x, ay = anchorPointInPixels_.y;
		float dx = p.x - position_.x - (relativeAnchorPoint_ ? 0 : ax);
		float dy = p.y - position_.y - (relativeAnchorPoint_ ? 0 : ay);
		double r = Math.toRadians(rotation_);
		float c = (float)Math.cos(r), s = (float)Math.sin(r);
		return CGPoint.make((dx * c - dy * s) / scaleX_ + ax, (dx * s + dy * c) / scaleY_ + ay);
	}

	/** The touch in this node's space, relative to its anchor point; y flipped to GL (origin bottom left). */
	public CGPoint convertTouchToNodeSpaceAR(MotionEvent event) {
		CGPoint p = convertToNodeSpace(event.getX(), CCDirector.sharedDirector().winSize().height - event.getY());
		return CGPoint.make(p.x - anchorPointInPixels_.x, p.y - anchorPointInPixels_.y);
	}
}
