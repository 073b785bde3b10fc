package com.selrobex.common.view;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * A repository of appropriate {@link View} strategies for transforming from one object type to another
 * </p>
 *
 *
 */
public final class Views<Input> {

    /**
     * Stored as given. The set's iteration order decides which view wins in as.
     */
    private final Set<? extends View<Input, ?>> mViews;

    /**
     * Constructs a new Views object that represents the set of views to use to transform objects.
     *
     * @param theViews the set of views to use to transform objects
     */
    Views(Set<? extends View<Input, ?>> theViews) {
        mViews = theViews;
    }

    /**
     * Creates a Views object with no available view strategies.
     *
     * @param <IView> the type of the view
     * @param <Input> the (source) type of the Object to be viewed.
     * @return an empty Views object.
     */
    public static <IView extends View<Input, ?>, Input> Views<Input> empty() {
        // With no views, as relies only on the constructor fallback.
        return of(ImmutableSet.<IView>of());
    }

    /**
     * Creates a Views object with the given set of views.
     *
     * @param theViews the set of views
     * @param <IView> the type of the view
     * @param <Input> the (source) type of the Object to be viewed.
     * @return an Views object representing the provided set of views.
     */
    public static <IView extends View<Input, ?>, Input> Views<Input> of(Set<IView> theViews) {
        return new Views<>(theViews);
    }

    /**
     * Coerces the provided object <tt>theConn</tt> to the desired type. If no view strategy applies, a public
     * constructor of the desired type taking <tt>theConn</tt> is used; if there is none, a
     * {@link View.ViewException} is thrown.
     *
     * @param theConn   the object to be transformed
     * @param theView   the type to which to transform the object
     * @param <Input>   the type of <tt>theConn</tt>
     * @param <Output>  the desired output type
     * @return          the transformed <tt>theConn</tt>
     */
    @SuppressWarnings("unchecked")
    public <Input, Output> Output as(Input theConn, Class<Output> theView) throws View.ViewException {
        // Null arguments fail with NullPointerException before any view or constructor is tried.
        Preconditions.checkNotNull(theConn, "Object cannot be null");
        Preconditions.checkNotNull(theView, "View cannot be null");

        for (View aView : mViews) {
            if (aView.canView(theConn, theView)) {
                // The first view whose canView accepts is used. If it returns a value that is not
                // of type theView, cast throws ClassCastException, not ViewException.
                return theView.cast(aView.as(theConn));
            }
        }

        try {
            // Matches only a public constructor whose parameter type is exactly the runtime class
            // of theConn. A constructor taking List will not match an ArrayList.
            Constructor aConstructor = theView.getConstructor(theConn.getClass());
            return theView.cast(aConstructor.newInstance(theConn));
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // Every reflective failure, including an exception thrown by the constructor, becomes
            // this ViewException without the underlying cause attached.
            throw new View.ViewException(String.format("Cannot view %s as %s, appropriate implementation does not exist.",
                                                theConn.getClass().getName(),
                                                theView.getName()));
        }
    }
}
