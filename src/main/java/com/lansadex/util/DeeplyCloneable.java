package com.lansadex.util;

/**
 * Classes which implement the DeeplyCloneable interface with a public
 * clone method may be completely cloned by calling their clone method. The
 * contract for this interface is that object.clone creates a complete deep
 * copy of all objects rooted at the cloned object, so that the copy and the
 * original are truly independent of each other.
 * <p>
 * Properties that are not themselves DeeplyCloneable must either be cloned
 * explicitly or be protected so that they cannot be modified in place
 * outside of the class's own mutator methods.
 */
public interface DeeplyCloneable extends PubliclyCloneable
{
}
