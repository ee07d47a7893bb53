/*
 * Class loading creates the single static ScopeHolder from a ProviderFactory given argument 2.
 */
package app.util;

import c.ProviderFactory;

public abstract class ConstantsHolderA {
  
  public static final b9.ScopeHolder holder;
  
  static {
    ProviderFactory providerFactory = new ProviderFactory(2);
    holder = new b9.ScopeHolder(providerFactory);
  }
}
