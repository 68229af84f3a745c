/*
 * Groups several media objects into one item that keeps them in insertion order, with a
 * SparseArray by id that rejects duplicate ids. Once the last child of a batch is added, the group
 * lays out unplaced children end to end, puts each child's native handle into array 5 of its own
 * record, and sets its duration to the end of that layout. A flag in key transform 0 records
 * whether all children are of type 0 or 1. Parceling adds a Bundle holding the child list after
 * the base fields.
 */
package com.rd.xpk.editor.modal;

import android.os.Bundle;
import android.os.Parcel;
import android.util.SparseArray;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.List;

public class MediaObjectGroup extends MediaObject {

    /**
     * Bit 1 of key transform 0, handled through the base class flag helpers.
     */
    protected final long groupFlag=1;

    private ArrayList<MediaObject> children = new ArrayList<MediaObject>();
    private SparseArray<MediaObject> childrenById = new SparseArray<MediaObject>();

    public MediaObjectGroup(List<? extends MediaObject> list) {
        // Set before the children are added so addChild can clear it on the first child of another
        // type.
        setGroupFlag(true);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                addChild(list.get(i), i == list.size() - 1);
            }
        }

    }

    public MediaObjectGroup(MediaObjectGroup group) {
        super(group);
        for (int i = 0; i < group.children.size(); i++) {
            // The source's own child objects are added, so both groups share the same child
            // instances.
            addChild(group.children.get(i), i == group.children.size() - 1);
        }
    }

    private MediaObjectGroup() {
    }

    @Override
    protected int getType() {
        // Stores this object's hashCode as its id whenever the type is read, including from the
        // base constructor.
        setId(hashCode());
        return 4;// Group type
    }

    @Override
    public boolean setTimelineRange(int start, int end) {
        return super.setTimelineRange(start, end);
    }

    public void setGroupFlag(boolean flag){
        if(flag){
            addFlag(groupFlag);
        }else{
            removeFlag(groupFlag);
        }
    }

    public boolean isGroupFlag(){
        return hasFlag(groupFlag);
    }

    @Override
    public void setPath(String path) {
        throw new IllegalAccessError("Unsupport method");
    }

    @Override
    public boolean setClipRange(int leaderTrimStart, int leaderTrimEnd) {
        //Don't support
        throw new IllegalAccessError("Unsupport method");
    }


    private boolean addChild(MediaObject object, boolean doUpdateTimeline) {
        boolean added = false;
        // A child whose id is already present is skipped, but the timeline is still rebuilt if
        // asked.
        if (childrenById.get(object.getId()) == null) {
            children.add(object);
            childrenById.put(object.getId(), object);
            // The group flag only holds while all children are of type 0 or 1
            if(isGroupFlag()&&(object.getType()!=0&&object.getType()!=1)){
                setGroupFlag(false);
            }
            added = true;
        }
        if (doUpdateTimeline) {
            updateTimeline();
        }
        return added;
    }

    private void updateTimeline() {
        int timelinePos = 0;
        native_removeArrayData(5);
        for (MediaObject child : children) {
            // Children with no timeline range are placed at the running position; placed ones keep
            // theirs. Unplaced lengths 3000 and 2000 around one placed at 5000 to 8000 give 0 to
            // 3000, 8000 to 10000, and a duration of 10000.
            if(child.getTimelineStart()<=0&&child.getTimelineEnd()<=0){
                child.setTimelineRange(timelinePos, timelinePos + child.getClipLength());
                timelinePos+=child.getClipLength();
            }else{
                timelinePos=Math.max(timelinePos, child.getTimelineEnd());
            }
            // Appending with index -1 rebuilds array 5 in child order, after it was emptied above.
            native_setArrayData(5, -1, child.m_lNativeHandle);
        }
        setDuration(timelinePos);
    }

    public void clearChildren() {
        children.clear();
        childrenById.clear();
        setDuration(0);
        native_removeArrayData(5);
    }

    @Override
    public String toString() {
        return String.format("%s,childCount(%d)", super.toString(),
                getChildCount());
    }

    public MediaObject getChild(int index) {
        if (index < 0 || index >= getChildCount()) {
            // indexOutOfBounds throws the exception itself, naming the index and the size.
            throw indexOutOfBounds(index, getChildCount());
        }
        return children.get(index);
    }

    private static IndexOutOfBoundsException indexOutOfBounds(int index, int size) {
        throw new IndexOutOfBoundsException("Invalid index " + index
                + ", size is " + size);
    }

    public int getChildCount() {
        return children.size();
    }


    @Override
    public void applyLayout(int targetWidth, int targetHeight, EnhanceVideoEditor editor) {
        // Only ImageObject children receive the layout; nested groups and other types are skipped.
        for(MediaObject m:children){
            if(m instanceof ImageObject){
                m.applyLayout(targetWidth,targetHeight,editor);
            }
        }
    }

    @Override
    public MediaObject copy() {
        return new MediaObjectGroup(this);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The class loader lets the Bundle rebuild the parcelled child subclasses.
        Bundle bundle = new Bundle(this.getClass().getClassLoader());
        bundle.readFromParcel(in);


        ArrayList<MediaObject> list = bundle
                .getParcelableArrayList("chlid");
        // With an empty or missing list the group keeps the zero duration set by clearChildren.
        clearChildren();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                MediaObject m = list.get(i);
                addChild(m, i == list.size() - 1);
            }
        }
        bundle.clear();
        bundle = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        Bundle bundle = new Bundle();
        // The key must match the one getParcelableArrayList reads in readFromParcel.
        bundle.putParcelableArrayList("chlid", children);
        bundle.writeToParcel(dest, flags);
        bundle.clear();
        bundle=null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public static final Creator<MediaObjectGroup> CREATOR = new Creator<MediaObjectGroup>() {
        @Override
        public MediaObjectGroup createFromParcel(Parcel source) {
            // Runs the base constructor, so the group flag comes back only from the parcelled key
            // transforms.
            MediaObjectGroup object = new MediaObjectGroup();
            object.readFromParcel(source);
            return object;
        }

        @Override
        public MediaObjectGroup[] newArray(int size) {
            return new MediaObjectGroup[size];
        }
    };


}
