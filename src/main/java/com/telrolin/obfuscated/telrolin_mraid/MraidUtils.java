/*
 * Helpers for HtmlMraidAdView: the creative check, the load time limit, the URL rule and the page
 * that wraps a creative. The page defines window.mraid (MRAID 3.0) over the WBTMraidNative bridge,
 * the window.__wbtMraid* hooks through which the view pushes ready, state, errors, audio volume
 * and exposure, and reports documentLoaded once the document is parsed.
 */
package com.telrolin.obfuscated.telrolin_mraid;

import com.telrolin.render.OmVerificationResource;

import java.net.URI;
import java.util.Locale;

public final class MraidUtils {
    public static final int MAX_CREATIVE_LENGTH = 512 * 1024;
    public static final int DEFAULT_TIMEOUT_MS = 10_000;
    public static final int MAX_TIMEOUT_MS = 30_000;

    private static final String MRAID_SCRIPT = """
            (function(){
            var N=window.WBTMraidNative,L={},st='loading',vis=false,size={width:0,height:0},
            rp={width:0,height:0,offsetX:0,offsetY:0,customClosePosition:'top-right',allowOffscreen:false},
            op={allowOrientationChange:true,forceOrientation:'none'};
            function fire(e){var a=[].slice.call(arguments,1),l=(L[e]||[]).slice();
            for(var i=0;i<l.length;i++){try{l[i].apply(null,a);}catch(x){}}}
            function call(m,a){try{return N[m](a);}catch(x){fire('error',String(x),m);}}
            function pos(){return {x:0,y:0,width:size.width,height:size.height};}
            window.mraid={
            getVersion:function(){return '3.0';},
            getState:function(){return N?N.getState():st;},
            getPlacementType:function(){return 'inline';},
            isViewable:function(){return N?N.isViewable():vis;},
            addEventListener:function(e,f){(L[e]=L[e]||[]).push(f);},
            removeEventListener:function(e,f){L[e]=f?(L[e]||[]).filter(function(g){return g!==f;}):[];},
            open:function(u){call('open',u);},
            close:function(){call('close');},
            unload:function(){call('unload');},
            expand:function(u){call('expand',u||'');},
            resize:function(){call('resize',JSON.stringify(rp));},
            setResizeProperties:function(p){rp=p;},
            getResizeProperties:function(){return rp;},
            setOrientationProperties:function(p){op=p;call('setOrientationProperties',JSON.stringify(p));},
            getOrientationProperties:function(){return op;},
            getExpandProperties:function(){return {width:innerWidth,height:innerHeight,useCustomClose:false,isModal:true};},
            setExpandProperties:function(){},
            useCustomClose:function(){},
            supports:function(){return false;},
            getSize:function(){return size;},
            getMaxSize:function(){return {width:innerWidth,height:innerHeight};},
            getScreenSize:function(){return {width:screen.width,height:screen.height};},
            getCurrentPosition:pos,
            getDefaultPosition:pos};
            window.__wbtMraidReady=function(w,h){size={width:w,height:h};st='default';fire('ready');};
            window.__wbtMraidSetState=function(s,w,h){var c=size.width!=w||size.height!=h;
            size={width:w,height:h};st=s;fire('stateChange',s);if(c)fire('sizeChange',w,h);};
            window.__wbtMraidFire=function(){fire.apply(null,arguments);};
            window.__wbtMraidSetAudioVolume=function(v){fire('audioVolumeChange',v*100);};
            window.__wbtMraidSetExposure=function(p,r,o){var v=p>0;if(v!=vis){vis=v;fire('viewableChange',v);}
            fire('exposureChange',p,r,o);};
            function loaded(){call('documentLoaded');}
            if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',loaded);else loaded();
            })();
            """;

    /**
     * A creative must hold text and stay within MAX_CREATIVE_LENGTH characters.
     */
    public static boolean isSafeCreative(String html) {
        return html != null && html.trim().length() > 0 && html.length() <= MAX_CREATIVE_LENGTH;
    }

    /**
     * A timeout of 0 or less gives DEFAULT_TIMEOUT_MS; longer ones are capped at MAX_TIMEOUT_MS.
     */
    public static int toLimit(int timeoutMs) {
        return timeoutMs <= 0 ? DEFAULT_TIMEOUT_MS : Math.min(timeoutMs, MAX_TIMEOUT_MS);
    }

    public static String wrapHtml(String html) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<script>" + MRAID_SCRIPT + "</script></head><body style=\"margin:0\">"
                + html + "</body></html>";
    }

    /**
     * The OMID https rule; the reserved .invalid host of the page's base URL is refused too, so a
     * creative's own mraid.js request gets an empty answer.
     */
    public static boolean isAllowedUrl(String url) {
        if (!OmVerificationResource.isSafeHttpsUrl(url)) {
            return false;
        }
        String host = URI.create(url.trim()).getHost().toLowerCase(Locale.US);
        return !host.endsWith(".invalid");
    }
}
