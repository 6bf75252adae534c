package com.drarovex;

/**
 * Subclass with no members of its own; all behavior is inherited from DrarovexGLActivity.
 */
public class GLActivity extends DrarovexGLActivity {

}
