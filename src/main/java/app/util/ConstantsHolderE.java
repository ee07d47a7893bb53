/*
 * Class loading creates the single static ScopeHolder from a ProviderFactory given argument 4.
 */
package app.util;

import c.ProviderFactory;

public abstract class ConstantsHolderE {
  
  public static final b9.ScopeHolder cache;
  
  static {
    ProviderFactory providerFactory = new ProviderFactory(4);
    cache = new b9.ScopeHolder(providerFactory);
  }
}
